/*
 * Interface of five callback methods, each handed one String result.
 */
package com.telvinex.gfpb;

public interface GFCallbackObject {
    void LoginCallback(String result);
    void LogoutCallback(String result);
    void RegistCdkeyCallback(String result);
    void  FbshareCallback(String result);
    void MycardCallback(String result);
}
