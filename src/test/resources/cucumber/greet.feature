Feature: Greeting

  Scenario: Greet Ana
    Given I type "Ana"
    When I press greet
    Then the page says "Hello, Ana"

  Scenario: Greet Bob
    Given I type "Bob"
    When I press greet
    Then the page says "Hello, Bob"

  Scenario: Greet Cy and lose the browser
    Given I type "Cy"
    When I press greet
    Then the page says "Hello, Cy"
    And the browser is lost
