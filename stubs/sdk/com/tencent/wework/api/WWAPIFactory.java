/*
 * Stands for: the WeCom SDK's api factory (com.tencent.wework.api). Plain stand-in: with no WeCom
 * app here, a sign-in request is answered with an error code and no authorization code.
 */
package com.tencent.wework.api;

import android.content.Context;

import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWAuthMessage;

public class WWAPIFactory {

    public static IWWAPI createWWAPI(Context context) {
        return new IWWAPI() {
            @Override
            public boolean registerApp(String schema) {
                return true;
            }

            @Override
            public boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler) {
                if (message instanceof WWAuthMessage.Req && handler != null) {
                    WWAuthMessage.Resp resp = new WWAuthMessage.Resp();
                    resp.errCode = WWAuthMessage.ERR_FAIL;
                    handler.handleResp(resp);
                }
                return false;
            }
        };
    }
}
