Feature: Greeting from the data table

  @ct=2 @wsname=Cases
  Scenario: Greet the case
    Given I type the name of the data table row
    When I press greet
    Then the page says "Hello, Carla"
