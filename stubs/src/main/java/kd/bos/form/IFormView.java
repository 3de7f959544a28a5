// Stand-in for the Kingdee Cosmic platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    <T extends Control> T getControl(String key);
    IPageCache getPageCache();
    IFormView getMainView();
    IFormView getParentView();
    void showForm(FormShowParameter parameter);
    void close();
    void updateView();
    void updateView(String key);
    OperationResult invokeOperation(String operationKey);
    void returnDataToParent(Object data);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showMessage(String msg);
    void showErrorNotification(String msg);
    void showTipNotification(String msg);
    void showSuccessNotification(String msg);
}
