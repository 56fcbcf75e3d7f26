// Platform stand-in for kd.bos.mvc.form.FormView: the view the host creates; it records what the plugin asks of the page.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Object> modelValues = new HashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    /**
     * 记录：种类（error、tip、success、confirm、showForm、clientMethod、returnData、updateView、close）及其内容
     */
    private final List<Object[]> records = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public List<Object[]> getRecords() {
        return records;
    }

    /**
     * 某一种类的记录内容
     */
    public List<Object> getRecords(String kind) {
        return records.stream().filter(r -> r[0].equals(kind)).map(r -> r[1]).collect(Collectors.toList());
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    private void record(String kind, Object content) {
        records.add(new Object[] {kind, content});
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String key) {
                return modelValues.get(key);
            }

            @Override
            public void setValue(String key, Object value) {
                modelValues.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass != IPageCache.class) {
            return null;
        }
        return (T) new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }
        };
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        // The confirm is only recorded in this stub, so no dialog appears and confirmCallBack is
        // never raised; the platform shows the dialog and later passes the user's answer to
        // confirmCallBack.
        record("confirm", new Object[] {message, options, confirmType, listener});
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded in this stub, so no child form opens and closedCallBack is
        // never raised; the platform opens the form and raises closedCallBack with its returned
        // data when it closes.
        record("showForm", parameter);
    }

    @Override
    public void updateView() {
        record("updateView", null);
    }

    @Override
    public void updateView(String key) {
        record("updateView", key);
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returnData", data);
    }

    @Override
    public void close() {
        record("close", null);
    }

    @Override
    public void executeClientMethodCallback(String methodName, Map<String, Object> args, ClientCallbackListener listener) {
        // The call is only recorded in this stub and the listener is never invoked; the platform
        // runs the method on the client and passes the reply to the listener.
        record("clientMethod", new Object[] {methodName, args, listener});
    }
}
