/*
 * Resolves a page URL and reports what it finds to a callback.
 */
package unnamed;

public interface UrlResolver {
	public void resolve(String url, PageResultCallback listener);
}
