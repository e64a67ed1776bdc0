// Stand-in for the host platform: a form page opened from forms/<formId>.json; tests drive it like a user.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.Gson;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    // A shown notification: type "error", "tip" or "success"; duration only for success.
    public record Notice(String type, String message, int duration) {
    }

    // The resource forms/<formId>.json: store entity, plug-in classes, controls, fields, entries.
    static class Def {
        String entity;
        List<String> plugins = new ArrayList<>();
        Map<String, String> controls = new LinkedHashMap<>();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    }

    private final FormShowParameter parameter;
    private final Def def;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    /**
     * The cache is kept in memory on this view object only, so values last as long as this
     * FormView does. The platform keeps a page's cache between requests.
     */
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private PageModel model;
    private boolean closed;
    private boolean cancelled;
    private String cancelMessage;

    private FormView(FormShowParameter parameter, Def def) {
        this.parameter = parameter;
        this.def = def;
        def.controls.forEach((key, kind) -> controls.put(key, newControl(key, kind)));
    }

    private static Control newControl(String key, String kind) {
        return switch (kind) {
            case "TreeView" -> new TreeView(key);
            case "EntryGrid" -> new EntryGrid(key);
            case "Search" -> new Search(key);
            case "ComboEdit" -> new ComboEdit(key);
            case "KingScriptEdit" -> new KingScriptEdit(key);
            case "Button" -> new Button(key);
            case "Toolbar" -> new Control(key);
            default -> throw new IllegalArgumentException("unknown control kind " + kind);
        };
    }

    // ---- opening ----

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    // Opens a main page; a BillShowParameter with a pk loads that row. See isCancelled() for preOpenForm.
    public static FormView open(FormShowParameter p) {
        Def def = definition(formId(p));
        if (def == null) {
            throw new IllegalArgumentException("no form definition forms/" + formId(p) + ".json");
        }
        return new FormView(p, def).start(null);
    }

    // A list opens the definition of its bill form.
    private static String formId(FormShowParameter p) {
        return p.getFormId() == null && p instanceof ListShowParameter l ? l.getBillFormId() : p.getFormId();
    }

    private static Def definition(String formId) {
        InputStream in = formId == null ? null
                : FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json");
        if (in == null) {
            return null;
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Def.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FormView start(FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        Object pk = parameter instanceof BillShowParameter b ? b.getPkId() : null;
        DynamicObject row = null;
        if (pk != null && def.entity != null) {
            row = BusinessDataServiceHelper.loadSingle(def.entity, new QFilter("id", "=", pk).toArray());
            if (row == null) {
                throw new IllegalStateException("no " + def.entity + " row with id " + pk);
            }
        }
        boolean loaded = row != null;
        model = new PageModel(def, loaded ? row
                : BusinessDataServiceHelper.newDynamicObject(def.entity != null ? def.entity : formId(parameter)));
        List<AbstractFormPlugin> ps = newPlugins();
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(this, parameter);
        ps.forEach(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            cancelled = true;
            cancelMessage = args.getCancelMessage();
            return this;
        }
        if (parent != null) {
            parent.children.put(parameter.getPageId(), this);
        }
        wire(ps);
        EventObject e = new EventObject(this);
        ps.forEach(p -> {
            if (loaded) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        });
        ps.forEach(p -> p.afterBindData(e));
        return this;
    }

    private List<AbstractFormPlugin> newPlugins() {
        List<AbstractFormPlugin> ps = new ArrayList<>();
        for (String name : def.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                ps.add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
        return ps;
    }

    private void wire(List<AbstractFormPlugin> ps) {
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        ps.forEach(AbstractFormPlugin::initialize);
        ps.forEach(p -> p.registerListener(e));
    }

    // Every user event runs on new plug-in instances, as a host makes them per request.
    private List<AbstractFormPlugin> plugins() {
        List<AbstractFormPlugin> ps = newPlugins();
        wire(ps);
        return ps;
    }

    // ---- user events ----

    // Toolbar item: reaches plug-ins that registered the toolbar, and every bill or list plug-in.
    public void clickItem(String toolbarKey, String itemKey) {
        List<AbstractFormPlugin> ps = plugins();
        Control bar = getControl(toolbarKey);
        List<AbstractFormPlugin> registered = bar.getListeners(AbstractFormPlugin.class);
        ItemClickEvent e = new ItemClickEvent(bar, itemKey);
        ps.stream().filter(p -> registered.contains(p) || p instanceof AbstractBillPlugIn
                || p instanceof AbstractListPlugin).forEach(p -> p.itemClick(e));
    }

    public void clickButton(String key) {
        plugins();
        Control c = getControl(key);
        c.getListeners(ClickListener.class).forEach(l -> l.click(new EventObject(c)));
    }

    public void searchEnter(String searchKey, String text) {
        plugins();
        Search s = getControl(searchKey);
        s.getListeners(SearchEnterListener.class).forEach(l -> l.search(new SearchEnterEvent(s, text)));
    }

    public void clickTreeNode(String treeKey, String nodeId) {
        plugins();
        TreeView t = getControl(treeKey);
        t.getListeners(TreeNodeClickListener.class).forEach(l -> l.treeNodeClick(new TreeNodeEvent(t, nodeId)));
    }

    // Selects shown nodes (client state only; no plug-in event).
    public void selectTreeNodes(String treeKey, String... nodeIds) {
        TreeView t = getControl(treeKey);
        List<Map<String, Object>> selected = new ArrayList<>();
        for (String id : nodeIds) {
            TreeNode n = t.getNode(id);
            if (n == null) {
                throw new IllegalArgumentException("tree " + treeKey + " shows no node " + id);
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", n.getId());
            m.put("parentid", n.getParentid());
            m.put("text", n.getText());
            selected.add(m);
        }
        t.getTreeState().setSelectedNodes(selected);
    }

    public void clickHyperLink(String gridKey, int row) {
        plugins();
        EntryGrid g = getControl(gridKey);
        g.getListeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(g, row)));
    }

    public void clientCallBack() {
        ClientCallBackEvent e = new ClientCallBackEvent(this);
        plugins().forEach(p -> p.clientCallBack(e));
    }

    // The user sets a header field.
    public void changeField(String name, Object value) {
        List<AbstractFormPlugin> ps = plugins();
        model.setValue(name, value);
        PropertyChangedArgs args = new PropertyChangedArgs(() -> name);
        ps.forEach(p -> p.propertyChanged(args));
    }

    // beforeDoOperation, then "save" stores the data entity in the definition's entity (a new row gets its id).
    public void doOperation(String operationKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this);
        plugins().forEach(p -> p.beforeDoOperation(args));
        if ("save".equals(operationKey)) {
            if (def.entity == null) {
                throw new IllegalStateException("form " + formId(parameter) + " has no entity to save");
            }
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
        }
    }

    // Delivers a host message to each new plug-in instance.
    public void fire(Consumer<AbstractFormPlugin> action) {
        plugins().forEach(action);
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("form " + formId(parameter) + " has no control " + key);
        }
        return (T) c;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    // A child page (at any depth) opened by showForm, or null.
    @Override
    public FormView getView(String pageId) {
        FormView v = children.get(pageId);
        return v != null ? v : children.values().stream().map(c -> c.getView(pageId))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    // Records the parameter; a defined form opens as a child page.
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        Def d = definition(formId(p));
        if (d != null) {
            new FormView(p, d).start(this);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message, 0));
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message, 0));
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        notices.add(new Notice("success", message, duration));
    }

    /**
     * Only the name is recorded. The milliseconds are ignored and no callback ever fires by
     * itself, unlike the platform, whose client calls back after the delay. Tests raise the
     * callback with clientCallBack().
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    /**
     * Only sets the flag that isClosed() reads. The page keeps its state and still takes user
     * events, unlike the platform, where the page closes.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void setVisible(boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /**
     * Does nothing in this stub, whereas the platform pushes the control's current state to the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    // ---- records for tests ----

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    public Map<String, Boolean> getVisibility() {
        return visibility;
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isDataChanged() {
        return model.isDataChanged();
    }
}
