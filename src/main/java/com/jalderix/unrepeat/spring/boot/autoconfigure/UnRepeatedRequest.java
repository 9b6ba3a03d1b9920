package com.jalderix.unrepeat.spring.boot.autoconfigure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @UnRepeatedRequest 防重复提交注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface UnRepeatedRequest {
    /**
     * 指定key spel.
     */
    String key() default "";
    /**
     * 锁定时间.
     * 单位: 秒
     */
    int interval() default 15;
    /**
     * 方法执行完成后释放锁.
     */
    boolean releaseLockAfterInvoke() default false;
}
