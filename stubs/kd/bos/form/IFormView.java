// Platform stand-in for kd.bos.form.IFormView: the page a plugin works on.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    IDataModel getModel();

    <T> T getService(Class<T> serviceClass);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    void executeClientMethodCallback(String methodName, Map<String, Object> args, ClientCallbackListener listener);
}
