/*
 * Shorthand type: a TypedCallback<T> is a Callback whose value is a Resource<T>.
 */
package unnamed;

public interface TypedCallback<T> extends Callback<Resource<T>> {}
