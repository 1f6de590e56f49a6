/*
 * Wraps an HTTPUtil.APIResponse with a caller-chosen requestCode, copying its code, body and
 * headers. toString puts both codes first, e.g. requestCode 3 with status 200 gives "[3][200]
 * ok".
 */
package id.co.cyrezo.iot;

public class AntaresResponse extends HTTPUtil.APIResponse {
    int requestCode = 0;

    protected AntaresResponse(HTTPUtil.APIResponse r, int requestCode) {
        super(r.code, r.body, r.headers);
        this.requestCode = requestCode;
    }

    /**
     * Code 0, null body and empty headers; only requestCode is set.
     */
    protected AntaresResponse(int requestCode) {
        super(0, null);
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public String toString() {
        return String.format("[%d][%d]  %s", requestCode, code, body);
    }
}
