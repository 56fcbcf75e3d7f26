/*
 * The batch-signing callback that an operation hands its signable bills to: beforeSign sets up the
 * page, listener, option, client type and callback id; sign checks the batch and asks the client
 * to sign it.
 */
package kd.bos.ca;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;

/**
 * 批量签名操作回调接口
 */
public interface ISignOperateCallback {

    /**
     * 签名前设置界面、回调监听、操作参数、客户端类型及回调标识
     *
     * @return 回调对象本身
     */
    ISignOperateCallback beforeSign(IFormView view, SignCallbackLisenter invoker, OperateOption option,
                                    ClientCallback.SignClientType type, String callbackId);

    /**
     * 签名，是否清除PIN码由操作参数决定
     *
     * @param opResult 操作结果，含待签数据
     * @return 操作结果
     */
    OperationResult sign(OperationResult opResult);

    /**
     * 签名
     *
     * @param opResult 操作结果，含待签数据
     * @param clearPin 是否清除PIN码
     * @return 操作结果
     */
    OperationResult sign(OperationResult opResult, boolean clearPin);
}
