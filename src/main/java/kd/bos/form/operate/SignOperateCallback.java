/*
 * Implements the batch-signing callback: the server side checks and prepares a batch of bill data,
 * then asks the client to sign it with the user's certificate. The no-argument sign works out the
 * clearPin flag from the operate option and passes it to sign(opResult, clearPin). That method
 * rejects oversized, empty or unsignable batches and bills whose user has no enabled certificate,
 * then hashes the clear texts and calls the client method "sign". The listener it builds carries
 * the option variables, the invoker and the plugin names, so the client's reply reaches them. The
 * view must be set before sign runs, because the page cache and the client call both come from it.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.ca.ISignOperateCallback;
import kd.bos.ca.KSign;
import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.ca.CAModule;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 批量签名操作回调
 * @see ISignOperateCallback
 */
@SdkPublic
public class SignOperateCallback implements ISignOperateCallback {
    /**
     * Resource module name used for this class's own messages; the batch-size message uses
     * CAModule's module name instead.
     */
    private static final String BOS_FORM_CORE = "bos-form-core";
    /**
     * 所在界面的 form对象
     */
    private IFormView view;
    /**
     * 所处界面的标识
     */
    private String entityId;
    /**
     * 操作参数
     */
    private OperateOption option;
    /**
     * Backing field for both getOperateKey/setOperateKey and getKey/setKey; its value becomes the
     * key of the ClientCallback sent to the client.
     */
    private String key;
    private boolean firstSave;
    /**
     * 客户端签名类型
     */
    private ClientCallback.SignClientType type = ClientCallback.SignClientType.Standard;
    /**
     * 客户端的回调函数
     */
    private SignCallbackLisenter invoker;

    /**
     * Plugin names, registered on the listener only when not blank.
     */
    private String plugins;

    /**
     * 客户端回调标识Id
     * */
    private String callbackId;
    /**
     * 回调参数
     * */
    private Map<String,String> customParameter = new HashMap<>();

    /**
     * Public key names, kept for callers; FORM_ID and OPERATE_KEY are the option variables sign
     * reads to find the form's sign scheme.
     */
    public final static String SignCallbackPlugin = "SignCallbackPlugin";

    public final static String SigncallbackId = "SigncallbackId";

    public final static String FORM_ID = "SignOperateFormId";

    public final static String OPERATE_KEY = "SignOperateOperateKey";

    public SignOperateCallback() {

    }

    /**
     * Sets the same five fields as beforeSign; entity id, key and plugins stay unset until their
     * setters are called.
     */
    public SignOperateCallback(IFormView view, SignCallbackLisenter invoker, OperateOption option, ClientCallback.SignClientType type, String callbackId) {
        this.view = view;
        this.invoker = invoker;
        this.option = option;
        this.callbackId = callbackId;
        this.type = type;
    }

    /**
     * Fills the same fields as the constructor and returns this instance, so a default-constructed
     * callback can be set up in one chained call.
     */
    @Override
    @ScriptDeprecated
    public ISignOperateCallback beforeSign(IFormView view, SignCallbackLisenter invoker, OperateOption option, ClientCallback.SignClientType type, String callbackId) {
        this.view = view;
        this.invoker = invoker;
        this.option = option;
        this.callbackId = callbackId;
        this.type = type;

        return this;
    }

    @Override
    public OperationResult sign(OperationResult opResult) {
        // Starts as true and stays true unless a matching scheme entry or a clearPin option
        // variable says otherwise.
        boolean clearPin = true;

        if (getOption() == null) {
            return sign(opResult, clearPin);
        }

        // Missing variables come back as "", so the blank checks below treat absent and empty
        // values alike.
        String formId = option.getVariableValue(FORM_ID, "");
        String operateKey = option.getVariableValue(OPERATE_KEY, "");

        if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(operateKey)) {
            // The form's sign scheme takes precedence: when both form id and operate key are
            // present, any clearPin option variable is ignored.
            SignScheme signScheme = SignService.getSignScheme(formId);

            if (signScheme != null) {
                String signOperate = signScheme.getSignOperate();
                // The scheme stores its operations as a JSON list of maps, each holding an OpCode
                // and a ClearPin entry.
                List<Map<String, Object>> signOperateList = SerializationUtils.fromJsonString(signOperate, List.class);

                for (Map<String, Object> map : signOperateList) {
                    if (StringUtils.equals(String.valueOf(map.get("OpCode")), operateKey)) {
                        // Only the first entry whose OpCode matches is used. A missing ClearPin
                        // becomes the string "null", which parses to false; a scheme with no
                        // matching OpCode leaves clearPin true.
                        clearPin = Boolean.parseBoolean(String.valueOf(map.get("ClearPin")));
                        break;
                    }
                }
            }
        } else if (getOption().containsVariable("clearPin")) {
            clearPin = Boolean.parseBoolean(option.getVariableValue("clearPin"));
        }

        return sign(opResult, clearPin);
    }

    /**
     * Checks run in order (batch size, empty clear text, unsignable data, hashing, certificate),
     * and each failure returns the result at once with a message. Only when all pass is the client
     * call made.
     */
    @Override
    public OperationResult sign(OperationResult opResult, boolean clearPin) {
        // 检测可签数据是否超出批量签名数据总数量。
        CustomParam customParam = new CustomParam();
        // This local map holds system custom parameters and is not the customParameter field sent
        // with the callback below.
        Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String maxSize = customParameter.get("CA_BATCH_SIGN_MAX_SIZE"); // 缺省500！
        int maxBatchSize = 500;

        // An absent or unparsable CA_BATCH_SIGN_MAX_SIZE keeps the limit at 500.
        if (maxSize != null) {
            try {
                maxBatchSize = Integer.parseInt(maxSize);
            }
            catch (NumberFormatException e) {
            }
        }

        int size = opResult.getBillCount();

        // The limit is inclusive: with the default of 500, 500 bills go on and 501 are refused
        // with the formatted limit in the message.
        if (size > maxBatchSize) {
            opResult.setSuccess(false);
            opResult.setShowMessage(true);
            opResult.setMessage(
                String.format(ResManager.loadKDString("批量签名的数据已超过%s条，请分批操作。", "SignFormOperateFacade_0", CAModule.getModuleName()),
                    maxBatchSize));

            return opResult;
        }

        // The clear text is a JSON object; its hasUnSignData entry, when present, is checked
        // before any signing work is done.
        Map<Object, Object> clearTexts =
            SerializationUtils.fromJsonString(opResult.getClearText(),
                Map.class);

        // Returns with only the message set; the success flag is left as the caller passed it.
        if ((clearTexts == null) || clearTexts.isEmpty()) {
            opResult.setMessage(ResManager.loadKDString("签名信息为空，请检查", "SignOperateCallback_0",
                BOS_FORM_CORE));

            return opResult;
        }

        // 获取页面缓存
        IPageCache cache = this.getView().getService(
            IPageCache.class);

        // 创建一个返回的参数
        Map<String, Object> args = new HashMap<String, Object>();

        // A non-blank hasUnSignData value is shown to the user word for word as the failure
        // message.
        if (StringUtils.isNotBlank(clearTexts.get("hasUnSignData"))) {
            opResult.setSuccess(false);
            opResult.setMessage((String)clearTexts.get("hasUnSignData"));

            return opResult;
        }

        Map<Object, Object> signText = null;

        // The hash of each clear text is computed here, and any exception from it becomes a
        // failure message holding the exception text.
        try {
            signText = KSign.calculateSignTexts(clearTexts);
        }
        catch (Exception e) {
            opResult.setSuccess(false);
            opResult.setMessage(
                String.format(
                    ResManager.loadKDString("签名数据计算加密失败%s",
                        "SignOperateCallback_1", BOS_FORM_CORE),
                    e.getMessage()));

            return opResult;
        }

        // The certificate is looked up for the user of the current request, not for the owner of
        // the bills.
        CertInfo info = SignService.getCertInfo(RequestContext.get().getUserId());

        // A certificate with no serial number counts as no certificate bound to the user.
        if (info.getSerialNumber() == null) {
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("当前用户没有绑定证书！",
                "SignOperateCallback_2", BOS_FORM_CORE));

            return opResult;
        }
        else if (info.getEnable() == 0) {
            // An enable value of 0 means the bound certificate is disabled.
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("当前用户证书已被禁用！",
                    "SignOperateCallback_3", BOS_FORM_CORE));

            return opResult;
        }

        // These four entries form the argument map of the client "sign" method: hashed texts,
        // certificate serial and issuer, and the clearPin flag.
        args.put("signText", signText);
        args.put("serialNumber", info.getSerialNumber());
        args.put("issue", info.getCertIssuer());
        args.put("clearPin", clearPin);
        // The raw clear text is kept in the page cache under clearText, so it is still there after
        // this method returns and the client replies.
        cache.put("clearText", opResult.getClearText());

        // 创建一个回调监听器对象
        ClientCallbackListener listener = new ClientCallbackListener();
        // 创建客户端回调的参数
        List<ClientCallback> list = new ArrayList<ClientCallback>();
        // 创建回调
        ClientCallback callback = new ClientCallback(this.getOperateKey());

        // The callback carries the operate key, the raw clear text, the customParameter field, the
        // client type and the callback id, which the client echoes back.
        callback.setClearText(opResult.getClearText());
        callback.setCustomParameter(this.getCustomParameter());
        callback.setType(type);
        callback.setCallbackId(callbackId);

        list.add(callback);

        // 传递客户端数据，去掉批量处理的标记
        if (this.getOption() != null) {
            // The variables are copied into a new map, so removing the batch flag does not change
            // the operate option itself.
            Map<String, String> variables = this.getOption().getVariables();
            Map<String,String> newVariables = new HashMap<>(variables);
            newVariables.remove("bos_skip_op_batch");
            listener.setOptionVariables(newVariables);
        }

        listener.setListCallBack(list);

        // The invoker object and the plugin names are both registered as sign listeners when
        // present, so both receive the client's reply.
        if (invoker != null) {
            listener.addSignCallbackLisenter(this.invoker);
        }

        // 服务端插件处理
        if (!StringUtils.isBlank(this.plugins)) {
            listener.addSignCallbackLisenter(this.plugins);
        }

        // 调用客户端的方法
        this.getView().executeClientMethodCallback("sign", args, listener);
        // Returned as passed in apart from hiding the message; the signing outcome comes later
        // through the listener.
        opResult.setShowMessage(false);

        return opResult;
    }

    /**
     * 获取、返回 view属性值
     *
     * @return 返回 view 的属性值
     * @see IFormView
     */
    public IFormView getView() {
        return view;
    }

    /**
     * 设置 view 属性值
     *
     * @param view 设置 属性值的变量值
     */
    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * 获取、返回 entityId属性值
     *
     * @return 返回 entityId 的属性值
     * @see String
     */
    @ScriptDeprecated
    public String getEntityId() {
        return entityId;
    }

    /**
     * 设置 entityId 属性值
     *
     * @param entityId 设置 属性值的变量值
     */
    @ScriptDeprecated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * 获取、返回 option属性值
     *
     * @return 返回 option 的属性值
     * @see OperateOption
     */
    public OperateOption getOption() {
        return option;
    }

    /**
     * 设置 option 属性值
     *
     * @param option
     * @see OperateOption
     */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * 获取、返回 operateKey属性值
     *
     * @return 返回 operateKey 的属性值
     * @see String
     */
    public String getOperateKey() {
        return key;
    }

    /**
     * 设置 operateKey 属性值
     *
     * @param key 设置 属性值的变量值
     */
    public void setOperateKey(String key) {
        // Writes the same field as setKey, so the two setters overwrite each other.
        this.key = key;
    }

    /**
     * 获取、返回 isFirstSave属性值
     *
     * @return 返回 isFirstSave 的属性值
     * @see boolean
     */
    @ScriptDeprecated
    public boolean isFirstSave() {
        return firstSave;
    }

    /**
     * 设置 isFirstSave 属性值
     *
     * @param isFirstSave
     */
    @ScriptDeprecated
    public void setFirstSave(boolean isFirstSave) {
        this.firstSave = isFirstSave;
    }

    /**
     * 获取、返回 key属性值
     *
     * @return 返回 key 的属性值
     * @see String
     */
    @ScriptDeprecated
    public String getKey() {
        return key;
    }

    /**
     * 设置 key 属性值
     *
     * @param key 设置 属性值的变量值
     */
    @ScriptDeprecated
    public void setKey(String key) {
        // Same field as setOperateKey; whichever setter runs last decides the callback key.
        this.key = key;
    }

    public ClientCallback.SignClientType getType() {
        return type;
    }

    public void setType(ClientCallback.SignClientType type) {
        this.type = type;
    }

    public SignCallbackLisenter getInvoker() {
        return invoker;
    }

    public void setInvoker(SignCallbackLisenter invoker) {
        this.invoker = invoker;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public Map<String, String> getCustomParameter() {
        return customParameter;
    }

    public void setCustomParameter(Map<String, String> customParameter) {
        this.customParameter = customParameter;
    }

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }
}
