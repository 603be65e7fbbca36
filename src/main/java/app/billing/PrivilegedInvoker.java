/*
 * A privileged action whose run returns RegisterCouponsTask.register's result, for use with
 * AccessController.doPrivileged.
 */
package app.billing;

import java.security.PrivilegedExceptionAction;

public final class PrivilegedInvoker implements PrivilegedExceptionAction {
    @Override
    public final Object run() throws IllegalAccessException {
        return RegisterCouponsTask.register();
    }
}
