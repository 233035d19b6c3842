package com.valtavik.library.common;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Starts AsyncTasks on an explicit executor through reflection, falling back to execute() below
 * API 14.
 */
public final class TaskExecutor {
	

	/**
	 * Helper class to easily invoke methods of the instances of unknown classes.
	 */
	public static final class MethodInvoker {
		
		private final Object receiver;
		private final String methodName;
		
		private List<Class<?>> parameterTypes;
		private List<Object> arguments;
		private boolean accessible;
		private final Class<?> targetClass;
		
		public MethodInvoker(final Object receiver, final String methodName) {
			// Set everything up.
			this.receiver = receiver;
			this.methodName = methodName;
		    this.parameterTypes = new ArrayList<Class<?>>();
		    this.arguments = new ArrayList<Object>();
			// A null receiver leaves targetClass null, and invoke() then fails with
			// NoSuchMethodException.
			this.targetClass = receiver != null ? receiver.getClass() : null;
		}
		
		/**
		 * Add an additional typed parameter to the method.
		 * @param typeClass - the parameter class.
		 * @param argument - the value of the argument.
		 * @return The current instance, for chaining.
		 */
		public <T> MethodInvoker addParameter(final Class<T> typeClass, final T argument) {
			// Types and arguments stay in call order; the declared type, not the argument's
			// runtime class, drives the lookup, so null arguments are allowed.
			parameterTypes.add(typeClass);
			arguments.add(argument);
			return this;
		}
		
		/**
		 * Invoke the method with the specified parameter types and arguments.
		 * @return The return value, NULL for void functions, and the wrapped primitive for primitives.
		 * @throws Exception If anything went wrong.
		 */
		public Object invoke() throws Exception {
			
			final Class<?>[] typeArray = new Class<?>[parameterTypes.size()];
			final Class<?>[] parameterTypeArray = parameterTypes.toArray(typeArray);
			// The lookup needs an exact parameter type match; no widening or boxing is applied.
			Method method = findMethod(targetClass, methodName, parameterTypeArray);
			
			if(accessible) {
				method.setAccessible(true);
			}
			Object[] argHack = arguments.toArray();
			return method.invoke(receiver, argHack);
		}
	}
	
	
	/**
	 * Find a method with the given parameters.
	 * @param source - the source class.
	 * @param methodName - the name of the method.
	 * @param params - the parameters of the method.
	 * @return The method object.
	 * @throws NoSuchMethodException If no such method exists in the class or its superclasses.
	 */
	public static Method findMethod(Class<?> source, final String methodName, final Class<?>... params) throws NoSuchMethodException {
		
		// Walks up the superclass chain with getDeclaredMethod, so non-public inherited methods
		// are found as well.
		while (source != null) {
			try {
				return source.getDeclaredMethod(methodName, params);
			} catch (NoSuchMethodException e) {
				source = source.getSuperclass();
			}
		}
		throw new NoSuchMethodException();
	}
	
	
	/**
	 * Main method to execute an AsyncTask either on the default thread pool executor, or
	 * with the plain execute() method on older API levels.
	 * @param task The task to execute.
	 * @param params Parameters to include.
	 * @throws Exception Anything that might happen while executing the task.
	 */
	public static <P> void execute(final AsyncTask<P, ?, ?> task, final P... params) throws Exception {
		
		// Rejected early; otherwise the null receiver would surface as a NoSuchMethodException.
		if (task == null) {
			throw new IllegalArgumentException("Unable to execute null AsyncTask.");
		}
		
		if(Build.VERSION.SDK_INT >= 14) {
		   // THREAD_POOL_EXECUTOR runs tasks concurrently, unlike the serial default of execute()
		   // on newer releases.
		   final Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR").get(AsyncTask.class);
		   // The varargs array goes in as one Object[] parameter, matching
		   // executeOnExecutor(Executor, Params...).
		   MethodInvoker invoker = new MethodInvoker(task, "executeOnExecutor")
		   	.addParameter(Executor.class, executor)
		   	.addParameter(Object[].class, (Object[]) params);
		   
		   // Exceptions from starting the task, such as IllegalStateException for a task already
		   // run, arrive wrapped in InvocationTargetException.
		   invoker.invoke();
	    } else {
	    	// Simple, only the default executor is available.
	    	task.execute(params);
	    }
	}
	
	/**
	 * Main method to execute an AsyncTask either on the given executor, or
	 * with the plain execute() method on older API levels.
	 * @param executor The executor to run the task in, or NULL to use the default thread pool executor.
	 * @param task The task to execute.
	 * @param params Parameters to include.
	 * @throws Exception Anything that might happen while executing the task.
	 */
	public static <P> void executeOnExecutor(final Executor executor, final AsyncTask<P, ?, ?> task, final P... params) throws Exception {
		
	    // If it is null
	    if (executor == null) {
	    	// Simply forward it to execute().
	        execute(task, params);
	    }
	    
	    else if(Build.VERSION.SDK_INT >= 14) {
	    	// Use reflection to invoke the method instead of requiring a new API
	    	MethodInvoker invoker = new MethodInvoker(task, "executeOnExecutor")
		    		.addParameter(Executor.class, executor)
		    		.addParameter(Object[].class, (Object[]) params);
	    	
	    	// Same reflective call as execute(), but with the caller's executor.
	    	invoker.invoke();
	    } else {
	    	// Below API 14 the given executor is ignored.
	    	task.execute(params);
	    }
	}
}
