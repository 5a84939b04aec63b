/*
 * Forwards every call made on a dynamic proxy to the PasskeyMessageHandler delegate. It looks up a
 * method with the same declaring-class name, method name and parameter types in the class loader
 * that loaded PasskeyMessageHandler, then invokes it reflectively. Exceptions thrown by the target
 * method are rethrown as they are, and other reflection failures become a RuntimeException.
 */
package app.proxy;

import app.passkey.PasskeyMessageHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DelegatingInvocationHandler implements InvocationHandler {
  public final PasskeyMessageHandler delegate;

  public DelegatingInvocationHandler(PasskeyMessageHandler delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      ClassLoader apkClassLoader = PasskeyMessageHandler.class.getClassLoader();

      // Passing initialize=true runs the looked-up class's static initializers if they have not
      // run yet.
      Class<?> apkMethodClass =
          Class.forName(
              method.getDeclaringClass().getName(),
              /* initialize= */ true,
              apkClassLoader);
      Class<?>[] parameterTypes = method.getParameterTypes();
      Method apkMethod = apkMethodClass.getDeclaredMethod(method.getName(), parameterTypes);
      return apkMethod.invoke(delegate, args);
    } catch (InvocationTargetException e) {
      // Unwraps the exception so that callers of the proxy see what the delegate actually threw.
      throw e.getTargetException();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Reflection failed for method " + method, e);
    }
  }
}
