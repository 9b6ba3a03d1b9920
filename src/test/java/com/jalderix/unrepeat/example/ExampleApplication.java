package com.jalderix.unrepeat.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example web application that loads the starter; needs Redis on localhost:6379.
 */
@SpringBootApplication
public class ExampleApplication {

	/**
	 * Entry point that the tests also load as their context configuration class.
	 */
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
