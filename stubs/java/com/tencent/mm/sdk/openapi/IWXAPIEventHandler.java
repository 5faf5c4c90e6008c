// Stand-in for the outside chat-app share SDK's event handler type: no behaviour.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
