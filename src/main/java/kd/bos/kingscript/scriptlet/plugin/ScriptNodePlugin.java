/*
 * Embeds a script editor page in the "kingscriptframe" container and keeps it in step with the
 * record's "script_context_tag" field. A new record opens the editor with empty text and gets the
 * current ISV id; a loaded record opens it with the stored text. Before any operation runs, the
 * editor's current text is copied back into the field. The editor's page id is created once and
 * kept in the page cache, so opening the editor and later finding it use the same id.
 */
package kd.bos.kingscript.scriptlet.plugin;

import dm.jdbc.util.IDGenerator;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.ISVServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ScriptNodePlugin extends AbstractBasePlugIn {
    /**
     * Page cache key for the embedded editor's page id, shared by showCodeEditor and
     * getChildFormView.
     */
    private static final String CHILD_PAGEID = "child_pageid";

    private static final String ISV = "isv";

    @Override
    public void afterCreateNewData(EventObject e) {
        showCodeEditor("");

        // The isv field is written only when a non-null id comes back; otherwise it keeps its
        // default.
        String currentISV = ISVServiceHelper.getISVInfo().getId();

        if (currentISV != null) {
            this.getModel().setValue(ISV, currentISV);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        
        // Needs script_context_tag to hold a value, because loadContextToCodeEditor calls toString
        // on it directly.
        String context = loadContextToCodeEditor();
      
        showCodeEditor(context);
    }
    
    private String loadContextToCodeEditor() {
        Object oContext = this.getModel().getValue("script_context_tag");
        return oContext.toString();
    }

    private void showCodeEditor(String scriptContext) {
        FormShowParameter flexFormParameter = new FormShowParameter();
        flexFormParameter.setFormId("bos_script_editor");
        // The cached page id lets getChildFormView find this editor again later.
        flexFormParameter.setPageId(this.getChildPageId() );
        flexFormParameter.getOpenStyle().setTargetKey("kingscriptframe");
        flexFormParameter.getOpenStyle().setShowType(ShowType.InContainer);
        flexFormParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
        flexFormParameter.getOpenStyle().getInlineStyleCss().setHeight("100%");
        // Both flags are sent as the strings "false" and "true".
        flexFormParameter.setCustomParam("editTitle", String.valueOf(Boolean.FALSE));
        flexFormParameter.setCustomParam("isOnlyCodeEditor", String.valueOf(Boolean.TRUE));

        flexFormParameter.setCustomParam("scriptContext", scriptContext);
        this.getView().showForm(flexFormParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // When no editor page is open under the cached id, the field is left as it is.
        IFormView childFormView = this.getChildFormView();
        if (childFormView != null) {
            String codeNow = this.getCodeNow(childFormView);
            // Writing the text before the operation goes on means the operation sees the latest
            // editor content.
            this.getModel().setValue("script_context_tag", codeNow);
        }
    }

    private String getChildPageId() {
        String childPageId = this.getPageCache().get(CHILD_PAGEID);
        // The first call finds nothing, generates an id and caches it; every later call on the
        // same page returns that id.
        if (StringUtils.isNotBlank(childPageId)) {
            return childPageId;
        }

        childPageId = IDGenerator.generateStrId();

        this.getPageCache().put(CHILD_PAGEID, childPageId);

        return childPageId;
    }

    private IFormView getChildFormView() {
        IFormView childFormView = this.getView().getView(this.getChildPageId());
        if (childFormView == null) {
            return null;
        }
        return childFormView;
    }

    private String getCodeNow(IFormView formView) {
        // Assumes the editor form has a control keyed "kingscripteditap" that is a KingScriptEdit.
        KingScriptEdit codeEdit = (KingScriptEdit)formView.getControl("kingscripteditap");
        String content = codeEdit.getText();
        // A null editor text falls back to the stored field value, so the field is never
        // overwritten with null.
        if (content == null) {
            content = this.loadContextToCodeEditor(); 
        }

        return content;
    }
}
