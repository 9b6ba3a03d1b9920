/*
 * Five handlers that only echo their input, each guarded by a different UnRepeatedRequest setting:
 * the default key, a SpEL key, a one-unit interval, release after the call, and a multipart file
 * argument; the tests compare their responses to see what each setting does.
 */
package com.jalderix.unrepeat.example;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import com.jalderix.unrepeat.spring.boot.autoconfigure.UnRepeatedRequest;

/**
 * Handlers guarded by {@link UnRepeatedRequest}.
 */
@RestController
public class ExampleController {

	@UnRepeatedRequest
	@GetMapping("/order")
	public String order(String item, String note, HttpServletRequest request, Locale locale) {
		return "ordered " + item;
	}

	/**
	 * The key is built from id alone, so amount plays no part in deciding a repeat.
	 */
	@UnRepeatedRequest(key = "#id")
	@GetMapping("/pay")
	public String pay(Long id, String amount) {
		return "paid " + id + " " + amount;
	}

	@UnRepeatedRequest(interval = 1)
	@GetMapping("/ping")
	public String ping(String name) {
		return "pong " + name;
	}

	@UnRepeatedRequest(releaseLockAfterInvoke = true)
	@GetMapping("/save")
	public String save(String name) {
		return "saved " + name;
	}

	@UnRepeatedRequest
	@PostMapping("/upload")
	public String upload(MultipartFile file) {
		return "uploaded " + file.getOriginalFilename();
	}
}
