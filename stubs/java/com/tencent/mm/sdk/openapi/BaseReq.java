// Stand-in for the outside chat-app share SDK's request type: no behaviour.
package com.tencent.mm.sdk.openapi;

public class BaseReq {
}
