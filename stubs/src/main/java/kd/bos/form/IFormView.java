// Stand-in for the host platform: a form page as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares only a few members, while the platform's IFormView has many more.
 */
public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message, int duration);

    void addClientCallBack(String name, int milliseconds);

    void close();

    void setVisible(boolean visible, String... keys);

    void updateView(String key);
}
