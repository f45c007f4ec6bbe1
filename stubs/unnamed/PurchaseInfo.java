// Stand-in for the billing library's result info (Play billing cannot be had here): a result code
// and its message.
package unnamed;

public class PurchaseInfo {
    private final int code;
    private final String message;

    public PurchaseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
