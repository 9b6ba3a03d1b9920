/*
 * Drives the example controller through MockMvc and a live Redis to pin down what
 * UnRepeatedRequest treats as a repeat. Each instance has a fresh session id and a random value,
 * and call sends every request in that session. Pairs of calls show which inputs shape the key,
 * and further tests cover lock expiry, early release and a refused call made outside any web
 * request.
 */
package com.jalderix.unrepeat.spring.boot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;

import com.jalderix.unrepeat.example.ExampleApplication;
import com.jalderix.unrepeat.example.ExampleController;
import com.jalderix.unrepeat.spring.boot.autoconfigure.exception.RepeatRequestException;

/**
 * Drives the example application against the Redis on localhost:6379.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class RepeatedRequestAspectTest {

	/**
	 * Refusal text for handlers with the default interval; the number in it follows the interval,
	 * as the 1 in the /ping test shows.
	 */
	private static final String WAITING = "请求处理中,请耐心等待结果,或者15秒后再试";

	@Autowired
	private MockMvc mvc;

	@Autowired
	private ExampleController controller;

	/** A new session id per test, so that keys left by an earlier run decide nothing. */
	private final MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());

	/**
	 * Random per instance, so no key from another test or run matches the first call.
	 */
	private final String value = UUID.randomUUID().toString();

	private String call(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}

	private static MockMultipartFile file(String name, String content) {
		return new MockMultipartFile("file", name, null, content.getBytes());
	}

	@Test
	void onlyServletWebApplicationGetsTheAspect() {
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
				.web(WebApplicationType.NONE).run()) {
			assertThat(context.getBeanNamesForType(RepeatedRequestAspect.class)).isEmpty();
		}
	}

	@Test
	void repeatInSameSessionIsRefused() throws Exception {
		assertThat(call(get("/order").param("item", value))).isEqualTo("ordered " + value);
		// Same session and item as the first call, so the handler is not reached and the text
		// comes back as application/text in UTF-8.
		mvc.perform(get("/order").param("item", value).session(session))
				.andExpect(content().contentType("application/text;charset=UTF-8"))
				.andExpect(content().string(WAITING));
		assertThat(call(get("/order").param("item", "other"))).isEqualTo("ordered other");
		// The same item from a new session id passes, so the session enters the key.
		assertThat(mvc.perform(get("/order").param("item", value)
				.session(new MockHttpSession(null, UUID.randomUUID().toString())))
				.andReturn().getResponse().getContentAsString()).isEqualTo("ordered " + value);
	}

	@Test
	void repeatOutsideWebRequestThrows() {
		// Clears any request bound to the thread so the aspect runs with no web request; the
		// second direct call then throws RepeatRequestException carrying the same text.
		RequestContextHolder.resetRequestAttributes();
		assertThat(controller.order(value, null, null, null)).isEqualTo("ordered " + value);
		assertThatThrownBy(() -> controller.order(value, null, null, null))
				.isInstanceOf(RepeatRequestException.class).hasMessage(WAITING);
	}

	@Test
	void spelKeyDecidesTheRepeat() throws Exception {
		long id = System.nanoTime();
		assertThat(call(get("/pay").param("id", "" + id).param("amount", "1"))).isEqualTo("paid " + id + " 1");
		// The same id with a new amount is refused because the key is only #id.
		assertThat(call(get("/pay").param("id", "" + id).param("amount", "2"))).isEqualTo(WAITING);
		assertThat(call(get("/pay").param("id", "" + (id + 1)).param("amount", "2"))).isEqualTo("paid " + (id + 1) + " 2");
	}

	@Test
	void defaultKeySkipsNonBusinessArgumentsAndHashesFiles() throws Exception {
		assertThat(call(get("/order").param("item", value).locale(Locale.CHINA))).isEqualTo("ordered " + value);
		// An empty note and another locale still count as a repeat, so neither changes the default
		// key.
		assertThat(call(get("/order").param("item", value).param("note", "").locale(Locale.US))).isEqualTo(WAITING);
		assertThat(call(multipart("/upload").file(file("a.txt", value)))).isEqualTo("uploaded a.txt");
		// The same contents under a new file name are refused; only different contents, as in
		// c.txt, pass.
		assertThat(call(multipart("/upload").file(file("b.txt", value)))).isEqualTo(WAITING);
		assertThat(call(multipart("/upload").file(file("c.txt", "other")))).isEqualTo("uploaded c.txt");
	}

	@Test
	void lockExpiresAfterInterval() throws Exception {
		assertThat(call(get("/ping").param("name", value))).isEqualTo("pong " + value);
		assertThat(call(get("/ping").param("name", value))).isEqualTo("请求处理中,请耐心等待结果,或者1秒后再试");
		// 1500 ms outlasts the one-second interval, so the key has expired by the third call.
		Thread.sleep(1500);
		assertThat(call(get("/ping").param("name", value))).isEqualTo("pong " + value);
	}

	@Test
	void lockIsReleasedAfterInvokeWhenAsked() throws Exception {
		assertThat(call(get("/save").param("name", value))).isEqualTo("saved " + value);
		// The repeat passes because the lock is dropped once save returns.
		assertThat(call(get("/save").param("name", value))).isEqualTo("saved " + value);
	}
}
