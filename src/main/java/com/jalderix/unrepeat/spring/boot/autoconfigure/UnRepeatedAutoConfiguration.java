/*
 * Registers RepeatedRequestAspect in servlet web applications that have Redis and Spring MVC on
 * the classpath. It is ordered after the Redis and MVC auto-configurations so that a
 * StringRedisTemplate bean exists for the constructor.
 */
package com.jalderix.unrepeat.spring.boot.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.servlet.DispatcherServlet;

@ConditionalOnWebApplication
@ConditionalOnClass({RedisOperations.class, DispatcherServlet.class})
@Configuration
@AutoConfigureAfter({RedisAutoConfiguration.class, WebMvcAutoConfiguration.class})
public class UnRepeatedAutoConfiguration {

	// An application's own RepeatedRequestAspect bean takes the place of this one.
	@ConditionalOnMissingBean
	@Bean
	public RepeatedRequestAspect repeatedRequestAspect(StringRedisTemplate redisTemplate) {
		return new RepeatedRequestAspect(redisTemplate);
	}
}
