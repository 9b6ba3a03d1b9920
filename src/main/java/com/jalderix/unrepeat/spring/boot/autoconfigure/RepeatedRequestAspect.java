/*
 * Blocks repeated calls to methods annotated with UnRepeatedRequest by taking a Redis lock keyed
 * on the session, the method and its arguments before the method runs. around builds the key
 * through getResolvedKey and parse, then calls lock, which sets the key with an expiry of interval
 * seconds. A rejected call writes a message to the servlet response, or throws
 * RepeatRequestException when there is no response, and returns null without invoking the target.
 * The random token written by lock is kept in a ThreadLocal so that releaseLock, called from the
 * finally block of the same call, can check the stored value before deleting.
 */
package com.jalderix.unrepeat.spring.boot.autoconfigure;

import com.jalderix.unrepeat.spring.boot.autoconfigure.exception.RepeatRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.util.DigestUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;

@Aspect
public class RepeatedRequestAspect {

	/**
	 * Key layout is repeatRequest:<user part>:<class>#<method>:<parsed key>, for example
	 * repeatRequest:userABC:com.x.Foo#save:default.
	 */
	private static final String CACHE_KEY_FORMAT = "repeatRequest:%s:%s#%s:%s";

	/**
	 * The rejection text is this prefix, then the interval in seconds, then
	 * ERROR_MSG_SUFFIX_DEFAULT (see renderError).
	 */
	private static final String ERROR_MSG_DEFAULT = "\u8bf7\u6c42\u5904\u7406\u4e2d,\u8bf7\u8010\u5fc3\u7b49\u5f85\u7ed3\u679c,\u6216\u8005";

	private static final String ERROR_MSG_SUFFIX_DEFAULT = "\u79d2\u540e\u518d\u8bd5";

	/**
	 * 用于获取方法参数定义名字.
	 */
	private LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
	
	/**
	 * Holds the token that lock wrote on this thread, so releaseLock only deletes a key whose
	 * value still matches it.
	 */
	private ThreadLocal<String> lockFlag = new ThreadLocal<String>();
	
	private ExpressionParser parser = new SpelExpressionParser();
	
	private ValueOperations<String, String> valueOps;
	private StringRedisTemplate redisTemplate;
	
	/**
	 * Package-private, so it is built by UnRepeatedAutoConfiguration.
	 */
	RepeatedRequestAspect(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
		valueOps = redisTemplate.opsForValue();
	}

    @Around("@annotation(UnRepeatedRequest)")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
    	Method method = ((MethodSignature) pjp.getSignature()).getMethod();
    	// The merged lookup can return null, and the method then runs with no lock at all.
    	UnRepeatedRequest repeatReqAnnotation = AnnotatedElementUtils.getMergedAnnotation(method, UnRepeatedRequest.class);
    	if(repeatReqAnnotation == null) {
    		//不处理
    		return pjp.proceed();
    	}
    	String cacheKey = getResolvedKey(method, pjp.getArgs(), repeatReqAnnotation);
    	int intervalSecond = repeatReqAnnotation.interval();
    	
    	// lock returns false both when the key already exists and when the Redis call throws, so a
    	// Redis error is handled like a repeat.
    	boolean isFirstSubmit = lock(cacheKey, intervalSecond);
    	if(!isFirstSubmit) {
    		renderError(intervalSecond);
    		return null;
    	}
    	try {
    		return pjp.proceed();
        } finally {
            // When this flag is false, the key stays until its expiry, so identical calls are
            // rejected for the whole interval even after the method has finished.
            if (repeatReqAnnotation.releaseLockAfterInvoke()) {
        		releaseLock(cacheKey);
            }
        }
    }

	private String getResolvedKey(Method method, Object[] args, UnRepeatedRequest repeatReqAnnotation) {
		String parsedKey = parse(repeatReqAnnotation.key(), method, args);
		// If the request attributes are absent or the session lookup throws, the prefix stays
		// "user", and all such callers share one key for the same method and arguments.
		String userPart = "user";
		try {
			//session传输,user part存session id
			String sessionId = RequestContextHolder.getRequestAttributes().getSessionId();
			userPart = userPart + sessionId;
		}catch (Exception e) {
		}
		return String.format(CACHE_KEY_FORMAT, userPart, method.getDeclaringClass().getName(), 
				method.getName(), parsedKey);
	}

	private void renderError(int intervalSecond) {
		HttpServletResponse response = null;
		// A response object is only reachable when the current request attributes are
		// servlet-based.
		if(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes){
    		response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
    	}
		String errorMsg = ERROR_MSG_DEFAULT + intervalSecond + ERROR_MSG_SUFFIX_DEFAULT;
		if(response == null) {
			throw new RepeatRequestException(errorMsg);
		}
		// The content type is set before getWriter so that the charset applies, and
		// try-with-resources closes the writer after the message is flushed.
		response.setContentType("application/text;charset=UTF-8");
		try(PrintWriter pw = response.getWriter()){
			pw.write(errorMsg);
			pw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
     * 获取参数Spring EL运算结果
     * @param key Spring EL表达式
     * @param method 被调用的方法
     * @param argValues 方法参数值
     */
    private String parse(String key, Method method, Object[] argValues) {
    	
       	// With no arguments, the key text is used as it stands without SpEL evaluation, or
       	// "default" when the key is empty.
       	if(ObjectUtils.isEmpty(argValues)) {
    		return StringUtils.isEmpty(key)? "default" : key;   	        		
    	}
    	
        //将方法参数放入context
        Map<String, Object> methodArgsMap = new LinkedHashMap<String, Object>();
        // Names may be null when no local variable table is present; then no variables are
        // registered, and an empty key makes parse return "".
        String[] paramNames = discoverer.getParameterNames(method);
        
    	StandardEvaluationContext context = new StandardEvaluationContext();
        if (paramNames != null && paramNames.length > 0) {
        	for (int i = 0; i < paramNames.length; i++) {
        		methodArgsMap.put(paramNames[i], argValues[i]);
        		//将方法参数放入context
        		context.setVariable(paramNames[i], argValues[i]);
            }
        }
        // With no key expression, the key is the MD5 hex of name=value& pairs of the qualifying
        // arguments in declaration order. For example, save(String name, HttpServletRequest req)
        // with name "a" hashes "name=a&". If no argument qualifies, the result is "".
        if(StringUtils.isEmpty(key)){
    		StringBuilder buf = new StringBuilder();
    		methodArgsMap.forEach((paramName, paramValue) ->{
        		if(isEffectBussinessParam(paramValue)) {
        			 buf.append(paramName).append("=").append(paramValueToString(paramValue)).append("&");
        		}
    		});
    		return buf.length() > 0? DigestUtils.md5DigestAsHex(buf.toString().getBytes()) : "";
    	}
        
        // Arguments are referenced by name, so key "#id" with id 7 gives "7".
        return parser.parseExpression(key).getValue(context, String.class);
    }

	private String paramValueToString(Object paramValue) {
		// Arrays are rendered element by element, so {1,2} and another {1,2} give the same text.
		if(paramValue.getClass().isArray()) {
			return ObjectUtils.nullSafeToString(paramValue);
		}
		// An uploaded file is keyed by a digest of its content, so the same bytes give the same
		// key; a read failure falls back to toString.
		if(paramValue instanceof MultipartFile) {
			try {
				return DigestUtils.md5DigestAsHex(((MultipartFile)paramValue).getBytes());
			} catch (IOException e) {
				return paramValue.toString();
			}
		}
		return paramValue.toString();
	}
	
	/**
	 * Leaves null values, empty strings, and request, response, stream, session, model and locale
	 * arguments out of the default key.
	 */
	private boolean isEffectBussinessParam(Object paramValue) {
		if(paramValue == null) {
			return false;
		}
		if(paramValue instanceof ServletRequest || 
				paramValue instanceof MultipartRequest) {
			return false;
		}
		if(paramValue instanceof ServletResponse) {
			return false;
		}
		if(paramValue instanceof InputStream ||  paramValue instanceof Reader) {
			return false;
		}
		if(paramValue instanceof OutputStream ||  paramValue instanceof Writer) {
			return false;
		}
		if(paramValue instanceof HttpSession) {
			return false;
		}
		if(paramValue instanceof ModelMap) {
			return false;
		}
		if(paramValue instanceof Model) {
			return false;
		}
		if(paramValue instanceof Locale) {
			return false;
		}
		if(paramValue instanceof String && StringUtils.isEmpty(paramValue)) {
			return false;
		}
		
		return true;
	}
    
    /**
     * 释放锁.
     * @return 是否释放成功.
     */
    private boolean releaseLock(String key) {
      try { 
    	  // A missing value becomes "", which never equals the 32-character token, so nothing is
    	  // deleted.
    	  String lockValue = valueOps.get(key);
    	  if(lockValue==null){
    		  lockValue="";
    	  }
    	  // If the key has expired and another request has taken it, the values differ and that
    	  // request's lock is kept.
    	  if (lockValue.equals(lockFlag.get())) {
    		  redisTemplate.delete(key);
    	  }  
          // Returns true even when nothing was deleted, and false only on an exception; around
          // ignores the result.
          return true;
      } catch (Exception e) {
          return false;
      }
    }
    
    /**
     * 锁定.
     * @return 是不是第一次锁
     */
    private boolean lock(final String key, final long expire) {
    	String randUUId = UUID.randomUUID().toString().replaceAll("-", "");
      try {
    	lockFlag.set(randUUId);
    	// Sets the value and its expiry in one Redis call; a null or false result means the key
    	// was already present.
    	Boolean isSuccess = valueOps.setIfAbsent(key, randUUId, expire, TimeUnit.SECONDS);
    	if (!Boolean.TRUE.equals(isSuccess)) {
    		return false;
    	}
        return true;
      } catch (Exception e) {
        return false;
      }
    }
}
