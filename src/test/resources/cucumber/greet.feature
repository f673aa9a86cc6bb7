Feature: Greeting

  Scenario: Greet Ana
    Given I type "Ana"
    When I press greet
    Then the page says "Hello, Ana"

  Scenario: Greet Bob
    Given I type "Bob"
    When I press greet
    Then the page says "Hello, Bob"
