package kd.bos.kingscript.vscode;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Receives VS Code messages: doActionWithPage for a command, doAction for a reply to a page.
 */
public interface IvsCodeListener {

    default CustomApiResult<String> doActionWithPage(PushContent pushContent) {
        return CustomApiResult.fail("999", "invalid action:" + pushContent.getAction());
    }

    default void doAction(PushContent pushContent) {
    }
}
