// Stand-in for the billing library's purchase (Play billing cannot be had here). The stand-in
// BillingClientWrapper never reports one.
package unnamed;

public interface Purchase {
    String getSku();
}
