// Platform stand-in for kd.bos.form.ShowFormHelper: the parameter of an entity's list picker.
package kd.bos.form;

public class ShowFormHelper {

    public static FormShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
