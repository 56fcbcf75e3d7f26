// Platform stand-in for kd.bos.form.plugin.AbstractFormPlugin: a form plugin's view and empty events.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;

    private final List<String> clickListeners = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /**
     * Only records the keys in a list, while the platform registers the plugin as click listener
     * on each named control.
     */
    public void addClickListeners(String... keys) {
        clickListeners.addAll(Arrays.asList(keys));
    }

    /**
     * 已注册点击监听的控件
     */
    public List<String> getClickListeners() {
        return clickListeners;
    }

    public void initialize() {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }
}
