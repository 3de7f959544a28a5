/*
 * Drives the attachment-template edit form: a left tree of audit-element groups and a grid that
 * shows only the audit elements of the focused group. Elements of all groups are kept in a
 * page-cache map keyed by group number and stored as Base64. Whenever the focus moves or a row is
 * deleted, cacheEntry folds the visible grid back into that map, and showGroupEntry then reloads
 * the grid for the new group. On Save, beforeDoOperation flattens the whole map back into the
 * grid. Groups are rows of the multi-basedata field "auditelementgroup", edited through a modal
 * group form; the group ids present at open are cached so clearNoSavedGroup can delete groups
 * created but not saved on close, or groups removed from the template after a save.
 */
package kd.fi.fgptas.formplugin.fileanalysis.attachtemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.common.enums.AuditElementFieldType;
import kd.fi.fgptas.common.enums.SealPageOption;

/**
 * 附件模板编辑界面：维护审核要素分组树及各分组下的审核要素
 */
public class AttachmentTemplateFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * 左侧分组树
     */
    private static final String TREE_VIEW = "treeviewap";

    /**
     * 分录标识，审核要素所在
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 树节点按钮标识
     */
    private static final String TREE_ADD = "tree_add";
    /**
     * The three tree-toolbar button keys are registered in registerListener and dispatched by key
     * in click.
     */
    private static final String TREE_EDIT = "tree_edit";
    private static final String TREE_DEL = "tree_del";

    /**
     * 树根节点，包含数据分录和头数据节点
     */
    private static final String TREE_NODE_ROOT = "root";

    /**
     * 头数据节点
     */
    private static final String TREE_NODE_HEADER = "header";

    /**
     * 数据分录组最父节点标识
     */
    private static final String TREE_NODE_ENTRY = "entry";


    /**
     * 印章分录分组节点
     */
    private static final String TREE_NODE_SEAL_ENTRY = "sealentry";

    /**
     * 缓存树节点标识
     */
    private static final String CACHE_TREE_INFO = "cachedTreeMap";

    /**
     * 分录组对应的审核元素
     */
    private static final String CACHE_ENTRY = "cachedEntry";

    /**
     * 暂存已经存下的分组
     */
    private static final String CACHE_GROUP = "cachedGroup";

    /**
     * 印章分录分组id
     */
    private static final String CACHE_SEAL_GROUP_ID="cachedSealGroupId";
    /**
     * 最近一次选中的标识
     */
    private static final String SELECTED_NODE = "selectedNode";

    /**
     * 动作标识
     */
    private static final String ACTION_ID_ADD_GROUP = "addGroup";
    /**
     * The add and edit ids route the group form's result in closedCallBack; the delete id routes
     * the Yes/No confirmation in confirmCallBack.
     */
    private static final String ACTION_ID_EDIT_GROUP = "editGroup";
    private static final String ACTION_ID_DEL_GROUP = "delGroup";

    /**
     * 表格按钮标识
     */
    private static final String OP_NEW_ENTRY = "newentry";
    /**
     * These keys are compared in afterDoOperation; beforeDoOperation detects a save by its Save
     * source, not by this key.
     */
    private static final String OP_DEL_ENTRY = "deleteentry";
    private static final String OP_SAVE = "save";
    /**
     * 头字段对应标识
     */
    private static final String IS_SEAL_OCR = "issealocr";
    /**
     * These head fields control seal page visibility in sealControl and sealControlAndSetValue;
     * prepage and lastpage are reset to 0 when a value change hides them.
     */
    private static final String FILE_TYPE = "filetype";
    private static final String PAGE_OPTIONS = "pageoptions";
    private static final String PRE_PAGE = "prepage";
    private static final String LAST_PAGE = "lastpage";
    /**
     * 附件类型对应值
     */
    private static final String FILE_TYPE_TEXT = "2";



    /**
     * 不校验分录组代码
     */
    private static final String NO_CHECK_GROUP_NO = "nocheck";
    /**
     * Registers the tree, the three group buttons and the search box with this plugin, so
     * treeNodeClick, click and search receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(TREE_ADD, TREE_EDIT, TREE_DEL);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * Dispatches the three group buttons by control key; other clicks fall through the empty
     * default.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case TREE_ADD:
                // 新增分组
                addTreeNode();
                break;
            case TREE_DEL:
                // 删除分组
                delTreeNode();
                break;
            case TREE_EDIT:
                // 编辑分组
                editTreeNode();
                break;
            default:
        }
    }

    /**
     * Switching group goes through showGroupEntry, which first stores the previous group's grid
     * rows into the cache and then loads the clicked group's rows.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 获取点击的节点
        String clickNodeId = (String) evt.getNodeId();
        showGroupEntry(clickNodeId);
    }

    /**
     * Sets up the form once data is bound: field visibility for the no-check group, default groups
     * and preset seal elements for a new template, the tree and element cache, the open-time group
     * snapshot and seal page visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject group = (DynamicObject) this.getModel().getValue("group");
        // A null group counts as an ordinary template, so all the fields below stay visible.
        boolean isNoCheckGroup = group != null && NO_CHECK_GROUP_NO.equals(group.getString("number"));
        this.getView().setVisible(!isNoCheckGroup, "ocrsys", "transplugin", "ispreset", "issealocr","sealocrsys","pageoptions",
                "prepage","lastpage", "audit_indicator");
        // A no-check template only gets its number locked when it is not new; the tree, the cache
        // and the seal visibility setup below are all skipped.
        if(isNoCheckGroup){
            if (OperationStatus.ADDNEW != status) {
                this.getView().setEnable(Boolean.FALSE, "number");
            }
            return;
        }
        // generateDefaultGroup must run first: it saves the header and seal groups at once and
        // puts the seal group id into the page cache, which the two preset elements below read as
        // their group id.
        if (OperationStatus.ADDNEW == status) {
            this.generateDefaultGroup();
            // The cache is seeded under the "sealentry" key with two text-type elements, "seal"
            // and "other", so the seal group lists them before the template is ever saved.
            Map<String, List<Map<String, String>>> entryFieldMap = new HashMap<>(4);
            List<Map<String, String>> groupAuditElementList=new ArrayList<>();
            Map<String,String> company=new HashMap<>();
            company.put("auditelementno","seal");
            company.put("auditelementname", ResManager.loadKDString("印章-主体","AttachmentTemplateFormPlugin_10", "fi-fgptas-formplugin"));
            company.put("auditelementgroupid",getPageCache().get(CACHE_SEAL_GROUP_ID));
            company.put("fieldtype",AuditElementFieldType.TEXT.getType());
            Map<String,String> other=new HashMap<>();
            other.put("auditelementno","other");
            other.put("auditelementname",ResManager.loadKDString("印章-其它","AttachmentTemplateFormPlugin_11", "fi-fgptas-formplugin"));
            other.put("auditelementgroupid",getPageCache().get(CACHE_SEAL_GROUP_ID));
            other.put("fieldtype",AuditElementFieldType.TEXT.getType());
            groupAuditElementList.add(company);
            groupAuditElementList.add(other);
            entryFieldMap.put("sealentry",groupAuditElementList);
            this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(entryFieldMap));
        }
        // On first display the grid still holds the bound rows of every group. showGroupEntry,
        // through cacheEntry, sorts them into the cache by each row's group number, then clears
        // the grid and shows only the header group's rows.
        this.getPageCache().put(SELECTED_NODE, TREE_NODE_HEADER);
        this.showGroupEntry(TREE_NODE_HEADER);
        // The tree is built after the cache. Its last step focuses the header node, so later
        // cacheEntry calls record header as the selected node.
        this.initLeftTree();
        // Only existing templates snapshot their group ids. A new template has an empty snapshot,
        // so closing it unsaved deletes every group it references, including the two defaults
        // generated above.
        if (OperationStatus.ADDNEW != status) {
            this.cacheGroupInfo();
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        sealControl();
    }

    /**
     * Sets only the visibility of the page fields from the stored values, without changing any
     * value; used on load. Page options show only when seal OCR is on and the file type is "2".
     * prepage shows for FIRST and FIRST_AND_LAST, lastpage for LAST and FIRST_AND_LAST, and
     * neither shows for ALL or an empty option. An unmatched code leaves both as they are.
     */
    private void sealControl(){
        // The cast unboxes the value, so issealocr is expected to be non-null here.
        boolean isSealOcr = (boolean) this.getModel().getValue(IS_SEAL_OCR);
        String fileType = this.getModel().getValue(FILE_TYPE) == null ? "" : this.getModel().getValue(FILE_TYPE).toString();
        if (isSealOcr && FILE_TYPE_TEXT.equals(fileType)) {
            this.getView().setVisible(Boolean.TRUE, PAGE_OPTIONS);
            String pageOptions = this.getModel().getValue(PAGE_OPTIONS) == null ? "" : this.getModel().getValue(PAGE_OPTIONS).toString();
            if (SealPageOption.ALL.getCode().equals(pageOptions) || pageOptions.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
                this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
            } else if (SealPageOption.FIRST_AND_LAST.getCode().equals(pageOptions)) {
                this.getView().setVisible(Boolean.TRUE, PRE_PAGE);
                this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
            } else if (SealPageOption.FIRST.getCode().equals(pageOptions)) {
                this.getView().setVisible(Boolean.TRUE, PRE_PAGE);
                this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
            } else if (SealPageOption.LAST.getCode().equals(pageOptions)) {
                this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
                this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, PAGE_OPTIONS);
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
        }
    }
    /**
     * Before a save the grid is rebuilt from the cache, so every group's elements are persisted,
     * not just the shown group's. cacheEntry first folds the visible rows in, then the grid is
     * cleared.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            Map<String, List<Map<String, String>>> entryData = this.cacheEntry();
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            if (!entryData.isEmpty()) {
                // index runs across groups without restarting. With two header elements and two
                // seal elements, the header rows fill 0 and 1 and the seal rows fill 2 and 3, in
                // the map's iteration order.
                int index = 0;
                for (Map.Entry<String, List<Map<String, String>>> groupEntry : entryData.entrySet()) {
                    // 分组标识
                    String groupNo = groupEntry.getKey();
                    int size = groupEntry.getValue().size();
                    if (size > 0) {
                        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
                        for (Map<String, String> map : groupEntry.getValue()) {
                            this.getModel().setValue("auditelementno", map.get("auditelementno"), index);
                            this.getModel().setValue("auditelementname", map.get("auditelementname"), index);
                            // The group number comes from the map key, not from the stored
                            // element. The group id is parsed back to a long from the string that
                            // cacheEntry stored.
                            this.getModel().setValue("auditelementgroupno", groupNo, index);
                            this.getModel().setValue("auditelementdesc", map.get("auditelementdesc"), index);
                            this.getModel().setValue("auditelementgroupid", Long.parseLong(map.get("auditelementgroupid")), index);
                            this.getModel().setValue("fieldtype",map.get("fieldtype"),index);
                            index++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // A new row is stamped with the selected node's number and its id. The node cache keeps
        // the group id as text in longNumber. The code reads the first selected node and the first
        // selected row, so both must exist.
        if (OP_NEW_ENTRY.equals(operateKey)) {
            // 新增一行,把当前节点的分组标识带上
            TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
            String nodeId = (String) treeView.getTreeState().getSelectedNodeId().get(0);
            Map<String, TreeNode> treeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
            TreeNode treeNode = treeNodeMap.get(nodeId);
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            int selectRow = entryGrid.getSelectRows()[0];
            this.getModel().setValue("auditelementgroupno", nodeId, selectRow);
            this.getModel().setValue("auditelementgroupid", Long.valueOf(treeNode.getLongNumber()), selectRow);
        } else if (OP_DEL_ENTRY.equals(operateKey)) {
            this.cacheEntry();
        } else if (OP_SAVE.equals(operateKey)) {
            this.getPageCache().remove(CACHE_ENTRY);
            String nodeId = getTreeFocusNodeId();
            // With no focused node the method returns before the group cleanup below runs.
            if(nodeId==null){
                return ;
            }
            this.showGroupEntry(nodeId);
            boolean isSuccess = e.getOperationResult().isSuccess();
            // Only a successful save deletes groups removed from the template and resets the
            // open-time id snapshot.
            if (isSuccess) {
                // 分组保存成功后，清除未保存暂存的分组
                this.clearNoSavedGroup(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Null return data means the group form closed without confirming, so nothing changes.
        if (returnData == null) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        // A new group becomes a child of "entry". Its id is the group number and its longNumber is
        // the database id as text. It is cached, added to the multi-basedata field, focused and
        // shown; its grid starts empty.
        if (ACTION_ID_ADD_GROUP.equals(actionId)) {
            String number = (String) data.get("number");
            String name = (String) data.get("name");
            TreeNode treeNode = new TreeNode();
            treeNode.setParentid(TREE_NODE_ENTRY);
            treeNode.setId(number);
            treeNode.setText(name);
            treeNode.setLongNumber(String.valueOf((Long) data.get("id")));
            TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
            // 新增一个节点
            treeView.addNode(treeNode);
            // 缓存树节点
            this.cacheTreeNode(treeNode);
            this.addOrUpdateMultiBaseData((Long) data.get("id"), number, name);
            treeView.focusNode(treeNode);
            this.showGroupEntry(number);
        } else if (ACTION_ID_EDIT_GROUP.equals(actionId)) {
            String oldNumber = (String) data.get("oldNumber");
            String number = (String) data.get("number");
            String name = (String) data.get("name");
            TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
            // 删除旧的树
            treeView.deleteNode(oldNumber);
            this.removeCachedTreeNode(oldNumber);
            // 新增一个新的节点
            TreeNode treeNode = new TreeNode();
            treeNode.setParentid(TREE_NODE_ENTRY);
            treeNode.setId(number);
            treeNode.setText(name);
            treeNode.setLongNumber(String.valueOf(data.get("id")));
            treeView.addNode(treeNode);
            this.cacheTreeNode(treeNode);
            this.addOrUpdateMultiBaseData((Long) data.get("id"), number, name);
            treeView.focusNode(treeNode);
            // 如果分组编码变了，则更新暂存的审核要素分组
            this.updateEntryGroup(oldNumber, number);
            for (int i = 0; i < this.getModel().getEntryRowCount(ENTRY_ENTITY); i++) {
                this.getModel().setValue("auditelementgroupno", number, i);
            }
            // SELECTED_NODE is set to the new number, so the next cacheEntry files the visible
            // rows under the new key instead of recreating the old one.
            this.getPageCache().put(SELECTED_NODE, number);
        }
    }

    /**
     * Matches every cached node, including root, entry and header, by number and/or display name
     * containing any search text. Matching ignores case. Hits are unique ids, kept in the map's
     * iteration order.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        if (searchFields == null || searchFields.isEmpty()) {
            return;
        }
        // 命中的树节点标识
        ArrayList<String> treeNodeIdList = new ArrayList<>();
        Map<String, TreeNode> treeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
        for (Map<String, Object> searchField : searchFields) {
            List<String> fieldNames = (List) searchField.get("fieldName");
            // 转换为小写，使搜索不区分大小写
            List<String> values = ((List<String>) searchField.get("value")).stream().map(o -> o.toLowerCase()).collect(Collectors.toList());
            boolean isSearchNumber = fieldNames.contains("number");
            boolean isSearchName = fieldNames.contains("name");
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                // 搜索编号或名称命中
                TreeNode treeNode = entry.getValue();
                String nodeId = entry.getKey();
                for (String searchText : values) {
                    if (!treeNodeIdList.contains(nodeId) && ((isSearchNumber && nodeId.toLowerCase().contains(searchText)) || (isSearchName && treeNode.getText().toLowerCase().contains(searchText)))) {
                        treeNodeIdList.add(nodeId);
                    }
                }
            }
        }
        if (treeNodeIdList.isEmpty()) {
            return;
        }
        TreeView treeView = this.getControl(TREE_VIEW);
        // Repeated searches cycle through the hits. With hits [a, b, c], focus b moves to c and
        // focus c wraps to a. If the focus is not a hit, indexOf returns -1 and the next index, 0,
        // is chosen, giving a.
        String nodeId = this.getTreeFocusNodeId();
        String targetNodeId = null;
        if (nodeId == null) {
            // 默认定位到命中的子节点
            targetNodeId = treeNodeIdList.get(0);
        } else {
            int index = treeNodeIdList.indexOf(nodeId);
            if (index == treeNodeIdList.size() - 1) {
                // 定位到最后一个,则转到0位再次定位,循环查找
                targetNodeId = treeNodeIdList.get(0);
            } else {
                // 命中一个节点,定位到它的下一个节点
                targetNodeId = treeNodeIdList.get(index + 1);
            }
        }
        if (StringUtils.isNotEmpty(targetNodeId)) {
            TreeNode treeNode = treeNodeMap.get(targetNodeId);
            treeView.focusNode(treeNode);
            this.showGroupEntry(targetNodeId);
        }
    }

    /**
     * Closing skips the dirty-data prompt, then deletes groups created since the open-time id
     * snapshot.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时不检查数据变更
        e.setCheckDataChange(false);
        // 关闭页面时,把未保存的新分组清除
        this.clearNoSavedGroup(false);
    }

    /**
     * On Yes, removes the focused group from the tree, the node cache and the multi-basedata
     * field, then refocuses the header node. The group record is not deleted here; a group that
     * was in the open-time snapshot is removed by clearNoSavedGroup after the next successful
     * save.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (ACTION_ID_DEL_GROUP.equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
                String nodeId = getTreeFocusNodeId();
                if(nodeId != null){
                    treeView.deleteNode(nodeId);
                    // 移除缓存
                    this.removeCachedTreeNode(nodeId);
                    // 删除关联的基础资料
                    delMultiBaseData(nodeId);
                }
                // 节点定位到头数据分组
                Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_TREE_INFO));
                TreeNode header = treeNodeMap.get(TREE_NODE_HEADER);
                treeView.focusNode(header);
            }
        }
    }

    /**
     * Only the first change set is read. Each of the three seal fields passes its new value
     * together with the other two model values to sealControlAndSetValue.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propertyName) {
            case IS_SEAL_OCR:
                String fileType = this.getModel().getValue(FILE_TYPE) == null ? "" : this.getModel().getValue(FILE_TYPE).toString();
                String pageOptions = this.getModel().getValue(PAGE_OPTIONS) == null ? "" : this.getModel().getValue(PAGE_OPTIONS).toString();
                sealControlAndSetValue((boolean) newValue, fileType, pageOptions);
                break;
            case FILE_TYPE:
                pageOptions = this.getModel().getValue(PAGE_OPTIONS) == null ? "" : this.getModel().getValue(PAGE_OPTIONS).toString();
                boolean isSealOcr = (boolean) this.getModel().getValue(IS_SEAL_OCR);
                sealControlAndSetValue(isSealOcr, (String) newValue, pageOptions);
                break;
            case PAGE_OPTIONS:
                isSealOcr = (boolean) this.getModel().getValue(IS_SEAL_OCR);
                fileType = this.getModel().getValue(FILE_TYPE) == null ? "" : this.getModel().getValue(FILE_TYPE).toString();
                sealControlAndSetValue(isSealOcr, fileType, (String) newValue);
                break;
            default:
        }
    }
    /**
     * Same visibility rules as sealControl, but also resets hidden values. ALL or empty sets both
     * pages to 0; FIRST resets lastpage; LAST resets prepage. Turning seal OCR off, or a file type
     * other than "2", clears the page option and both pages.
     */
    private void sealControlAndSetValue(boolean isSealOcr,String fileType, String pageOptions) {
        if (isSealOcr && FILE_TYPE_TEXT.equals(fileType)) {
            this.getView().setVisible(Boolean.TRUE, PAGE_OPTIONS);
            if (SealPageOption.ALL.getCode().equals(pageOptions) || pageOptions.isEmpty()) {
                this.getModel().setValue(PRE_PAGE, 0);
                this.getModel().setValue(LAST_PAGE, 0);
                this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
                this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
            } else if (SealPageOption.FIRST_AND_LAST.getCode().equals(pageOptions)) {
                this.getView().setVisible(Boolean.TRUE,PRE_PAGE);
                this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
            } else if (SealPageOption.FIRST.getCode().equals(pageOptions)) {
                this.getModel().setValue(LAST_PAGE, 0);
                this.getView().setVisible(Boolean.TRUE,PRE_PAGE);
                this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
            } else if (SealPageOption.LAST.getCode().equals(pageOptions)) {
                this.getModel().setValue(PRE_PAGE, 0);
                this.getView().setVisible(Boolean.FALSE,PRE_PAGE);
                this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
            }
        } else {
            this.getModel().setValue(PAGE_OPTIONS, null);
            this.getModel().setValue(PRE_PAGE, 0);
            this.getModel().setValue(LAST_PAGE, 0);
            this.getView().setVisible(Boolean.FALSE, PAGE_OPTIONS);
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
        }
    }

    /**
     * 构建树
     *
     */
    private void initLeftTree() {
        // 缓存节点方便取值
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        // Builds a hidden root holding the header group and the "entry" node. Every other group
        // from the multi-basedata field, sealentry included, becomes a child of "entry". Each
        // group node uses the group number as id, the locale name as text, and the database id as
        // text in longNumber.
        TreeNode root = new TreeNode();
        root.setText("all");
        root.setId(TREE_NODE_ROOT);
        TreeNode entry = new TreeNode();
        entry.setText(ResManager.loadKDString("数据分录分组", "AttachmentTemplateFormPlugin_0", "fi-fgptas-formplugin"));
        entry.setId(TREE_NODE_ENTRY);
        entry.setParentid(TREE_NODE_ROOT);
        // Each row of the multi-basedata field wraps the group basedata under "fbasedataid".
        DynamicObjectCollection auditElementGroup = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroup != null && !auditElementGroup.isEmpty()) {
            for (DynamicObject baseData : auditElementGroup) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                TreeNode treeNode = new TreeNode();
                String number = group.getString("number");
                treeNode.setId(number);
                treeNode.setText(((OrmLocaleValue) group.get("name")).getLocaleValue());
                treeNode.setLongNumber(String.valueOf(group.getLong("id")));
                if (TREE_NODE_HEADER.equals(number)) {
                    root.addChild(treeNode);
                } else {
                    entry.addChild(treeNode);
                }
                treeNodeMap.put(number, treeNode);
            }
        }
        root.addChild(entry);
        treeNodeMap.put(TREE_NODE_ROOT, root);
        treeNodeMap.put(TREE_NODE_ENTRY, entry);
        // The number-keyed node map is cached for search, for stamping new rows and for the name
        // set given to the group form; it also holds root and entry.
        this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        treeView.addNode(root);
        // Hiding the root makes the header and entry nodes appear at the top level.
        treeView.setRootVisible(false);
        // 展开默认分组
        treeView.expand(TREE_NODE_HEADER);
        treeView.expand(TREE_NODE_ENTRY);
        treeView.focusNode(treeNodeMap.get(TREE_NODE_HEADER));
    }

    /**
     * 新增树节点
     */
    private void addTreeNode() {
        // Groups can only be added while the "entry" node is focused. The modal receives the
        // existing group numbers and node names as custom parameters, and its result returns
        // through closedCallBack under the addGroup id.
        String treeFocusNodeId = this.getTreeFocusNodeId();
        if (treeFocusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择父节点。", "AttachmentTemplateFormPlugin_1", "fi-fgptas-formplugin"));
            return;
        }
        if (!TREE_NODE_ENTRY.equals(treeFocusNodeId) ) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据分录分组添加子节点。", "AttachmentTemplateFormPlugin_2", "fi-fgptas-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_auditelement_group");
        fsp.setCustomParam("nodeIdSet", this.getNodeIdSet());
        fsp.setCustomParam("nodeNameSet", this.getNodeNameSet());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ACTION_ID_ADD_GROUP));
        this.getView().showForm(fsp);
    }

    /**
     * 编辑树节点
     */
    private void editTreeNode() {
        // The header, entry and sealentry nodes are fixed and cannot be edited.
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        String nodeId = (String) focusNode.get("id");
        if (TREE_NODE_HEADER.equals(nodeId) || TREE_NODE_ENTRY.equals(nodeId)|| TREE_NODE_SEAL_ENTRY.equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("默认分组不允许编辑。", "AttachmentTemplateFormPlugin_3", "fi-fgptas-formplugin"));
            return;
        }
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");
        // The group id is looked up by number in the multi-basedata field; 0 means no row with
        // that number is present.
        long groupId = this.getPkIdByNumber(nodeId);
        if (groupId <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分组可能已被删除，请刷新后重试。", "AttachmentTemplateFormPlugin_4", "fi-fgptas-formplugin"));
            return;
        }
        // Opens the group form on that record. It passes the current number and name, the
        // template's preset flag and whether the template is new. The result returns through
        // closedCallBack under the editGroup id.
        BaseShowParameter fsp = new BaseShowParameter();
        fsp.setPkId(groupId);
        fsp.setFormId("fgptas_auditelement_group");
        fsp.setCustomParam("nodeIdSet", this.getNodeIdSet());
        fsp.setCustomParam("nodeNameSet", this.getNodeNameSet());
        fsp.setCustomParam("nodeId", nodeId);
        fsp.setCustomParam("nodeName", (String) focusNode.get("text"));
        fsp.setCustomParam("isPresetNode", isPreset);
        fsp.setCustomParam("isNewTemplate", this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ACTION_ID_EDIT_GROUP));
        this.getView().showForm(fsp);
    }

    /**
     * 删除树节点
     */
    private void delTreeNode() {
        // Header and entry cannot be deleted. The row check counts grid rows, which hold only the
        // focused group's elements after showGroupEntry, so a group that still has elements is
        // refused.
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        String nodeId = (String) focusNode.get("id");
        if (TREE_NODE_HEADER.equals(nodeId) || TREE_NODE_ENTRY.equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("默认分组不允许删除。", "AttachmentTemplateFormPlugin_8", "fi-fgptas-formplugin"));
            return;
        }
        String nodeName = (String) focusNode.get("text");
        // 如果分组下存在审核要素,则不让删除
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (entryRowCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该分组下存在审核要素，不能删除。", "AttachmentTemplateFormPlugin_5", "fi-fgptas-formplugin"));
            return;
        }
        // The Yes/No answer arrives in confirmCallBack under the delGroup id.
        this.getView().showConfirm(String.format(ResManager.loadKDString("您确认删除分组“%1$s”？", "AttachmentTemplateFormPlugin_6", "fi-fgptas-formplugin"), nodeName),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(ACTION_ID_DEL_GROUP, this));
    }

    /**
     * 获取分录组基础资料编码集合
     */
    private Set<String> getNodeIdSet() {
        // Collects the number of every group in the field, then adds "entry" and "root". Header
        // and sealentry appear only if they are rows of the field.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        Set<String> idSet = new HashSet<>();
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            idSet = auditElementGroupCollection.stream().map(group -> group.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
        }
        idSet.add(TREE_NODE_ENTRY);
        idSet.add(TREE_NODE_ROOT);
        return idSet;
    }

    /**
     * Collects the text of every cached node, including the root's "all" and the entry label.
     * Returns an empty set when the cache is absent.
     */
    private Set<String> getNodeNameSet() {
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
        Set<String> treeNameSet = new HashSet<>();
        if (treeNodeMap != null && !treeNodeMap.isEmpty()) {
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                treeNameSet.add(entry.getValue().getText());
            }
        }
        return treeNameSet;
    }

    /**
     * 缓存树节点
     */
    private void cacheTreeNode(TreeNode treeNode) {
        // Read-modify-write of the serialized node map, keyed by number; a node with an existing
        // number replaces the earlier one.
        String number = treeNode.getId();
        String treeNodeInfo = this.getPageCache().get(CACHE_TREE_INFO);
        Map<String, TreeNode> treeNodeMap = StringUtils.isEmpty(treeNodeInfo) ? new HashMap<>() : (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(treeNodeInfo);
        treeNodeMap.put(number, treeNode);
        this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
    }

    /**
     * 移除已经缓存的树节点
     * 
     */
    private void removeCachedTreeNode(String nodeId) {
        // Does nothing when no node map is cached.
        String treeNodeInfo = this.getPageCache().get(CACHE_TREE_INFO);
        if (StringUtils.isNotEmpty(treeNodeInfo)) {
            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(treeNodeInfo);
            treeNodeMap.remove(nodeId);
            this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
        }
    }

    /**
     * 生成默认的头数据分组和印章分录分组
     */
    private void generateDefaultGroup() {
        // Reserves two ids from the id sequence of that table: the first goes to the header group,
        // the second to sealentry. Both groups are saved to the database right away, before the
        // template itself is saved.
        long[] groupIds = DBServiceHelper.genLongIds("t_fgptas_auditelegroup", 2);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
        DynamicObject headerGroup = new DynamicObject(dt);
        headerGroup.set("id", groupIds[0]);
        headerGroup.set("number", TREE_NODE_HEADER);
        OrmLocaleValue name = (OrmLocaleValue) headerGroup.get("name");
        // Fills the name for every locale the resource string provides.
        LocaleString localeString = ResManager.getLocaleString("数据头分组", "AttachmentTemplateFormPlugin_7", "fi-fgptas-formplugin");
        Set<Map.Entry<String, String>> entrySet = localeString.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            name.setItem(entry.getKey(), entry.getValue());
        }
        headerGroup.set("name", name);
        DynamicObject sealEntryGroup = new DynamicObject(dt);
        sealEntryGroup.set("id", groupIds[1]);
        // The seal group id is put into the page cache for the two preset seal elements that
        // afterBindData builds.
        this.getPageCache().put(CACHE_SEAL_GROUP_ID, String.valueOf(groupIds[1]));
        sealEntryGroup.set("number", TREE_NODE_SEAL_ENTRY);
        OrmLocaleValue sealName = (OrmLocaleValue) sealEntryGroup.get("name");
        LocaleString sealEntryGroupName = ResManager.getLocaleString("印章分录", "AttachmentTemplateFormPlugin_9", "fi-fgptas-formplugin");
        Set<Map.Entry<String, String>> localeEntrySet = sealEntryGroupName.entrySet();
        for (Map.Entry<String, String> entry : localeEntrySet) {
            sealName.setItem(entry.getKey(), entry.getValue());
        }
        sealEntryGroup.set("name", sealEntryGroupName);
        SaveServiceHelper.save(new DynamicObject[] {headerGroup, sealEntryGroup});
        // Both groups are then appended to the template's multi-basedata field, so the tree and
        // later saves include them.
        this.addOrUpdateMultiBaseData(headerGroup.getLong("id"), headerGroup.getString("number"), headerGroup.getString("name"));
        this.addOrUpdateMultiBaseData(sealEntryGroup.getLong("id"), sealEntryGroup.getString("number"), sealEntryGroup.getString("name"));
    }

    /**
     * 保存到头字段对应的基础字段
     */
    private void addOrUpdateMultiBaseData(long groupId, String number, String name) {
        // Matches by group id. An existing row is updated in place with the new number and name,
        // so an edited group is not duplicated; otherwise a new basedata object is appended with
        // addNew. Nothing happens when the field value is null.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        boolean needAdd = true;
        if (auditElementGroupCollection != null) {
            for (DynamicObject baseData : auditElementGroupCollection) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                long id = group.getLong("id");
                if (groupId == id) {
                    // 如果添加的基础资料ID已经存在,不再添加,认为是编辑，只更新编号和名称
                    needAdd = false;
                    group.set("number", number);
                    group.set("name", name);
                }
            }
            if (needAdd) {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
                DynamicObject auditElementGroup = new DynamicObject(dt);
                auditElementGroup.set("id", groupId);
                auditElementGroup.set("number", number);
                auditElementGroup.set("name", name);
                auditElementGroupCollection.addNew().set("fbasedataid", auditElementGroup);
            }
        }
    }

    private void delMultiBaseData(String number) {
        // Removes every row whose group number matches. The collection is then written back with
        // setValue so the model registers the change.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null) {
            Iterator<DynamicObject> iterator = auditElementGroupCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject group = iterator.next().getDynamicObject("fbasedataid");
                String groupNumber = group.getString("number");
                if (number.equals(groupNumber)) {
                    // 删除编码相同的分组
                    iterator.remove();
                }
            }
        }
        this.getModel().setValue("auditelementgroup", auditElementGroupCollection);
    }

    /**
     * 根据基础资料编码获取对应的基础资料id
     */
    private long getPkIdByNumber(String number) {
        // Returns the id of the first group whose number matches, or 0 when the field is empty or
        // has no match.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            for (DynamicObject baseData : auditElementGroupCollection) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                String groupNumber = group.getString("number");
                if (number.equals(groupNumber)) {
                    return group.getLong("id");
                }
            }
        }
        return 0L;
    }

    /**
     * 编辑后更新一下暂存信息中的分组编号
     */
    private void updateEntryGroup(String oldNumber, String newNumber) {
        // Runs only when the number changed. It moves the element list from the old key to the new
        // one; renaming "A1" to "B1" with three elements leaves those three under "B1". An empty
        // cache is written back unchanged.
        if (!oldNumber.equals(newNumber)) {
            String cachedEntry = this.getPageCache().get(CACHE_ENTRY);
            if (!StringUtils.isEmpty(cachedEntry)) {
                Map<String, List<Map<String, String>>> cachedInfo = (Map<String, List<Map<String, String>>>) SerializationUtils.deSerializeFromBase64(cachedEntry);
                List<Map<String, String>> groupInfo = cachedInfo.remove(oldNumber);
                if (groupInfo != null) {
                    cachedInfo.put(newNumber, groupInfo);
                }
                cachedEntry = SerializationUtils.serializeToBase64(cachedInfo);
            }
            this.getPageCache().put(CACHE_ENTRY, cachedEntry);
        }
    }

    private void showGroupEntry(String groupNumber) {
        // The "advconbaritemap" and "advconbaritemap1" toolbars are disabled while entry or
        // sealentry is focused. The focus is read at call time, so callers focus the node first.
        String treeFocusNodeId = this.getTreeFocusNodeId();
        this.getView().setEnable(!(TREE_NODE_ENTRY.equals(treeFocusNodeId) || TREE_NODE_SEAL_ENTRY.equals(treeFocusNodeId)), "advconbaritemap", "advconbaritemap1");
        // cacheEntry must run before the grid is cleared; otherwise unsaved edits to the previous
        // group's rows would be lost.
        Map<String, List<Map<String, String>>> cachedInfo = this.cacheEntry();
        // 先删除所有行,再把需要显示的行取出来
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        List<Map<String, String>> groupAuditElementList = cachedInfo.get(groupNumber);
        if (groupAuditElementList != null) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, groupAuditElementList.size());
            int entryIndex = 0;
            for (Map<String, String> info : groupAuditElementList) {
                this.getModel().setValue("auditelementno", info.get("auditelementno"), entryIndex);
                this.getModel().setValue("auditelementname", info.get("auditelementname"), entryIndex);
                this.getModel().setValue("auditelementgroupno", groupNumber, entryIndex);
                this.getModel().setValue("auditelementgroupid", Long.valueOf(info.get("auditelementgroupid")), entryIndex);
                this.getModel().setValue("auditelementdesc", info.get("auditelementdesc"), entryIndex);
                this.getModel().setValue("fieldtype", info.get("fieldtype"), entryIndex);
                entryIndex++;
            }
        }
        // The grid is read-only while the seal group is focused, which keeps its preset elements
        // fixed.
        this.getView().setEnable(!TREE_NODE_SEAL_ENTRY.equals(treeFocusNodeId),new String[] {ENTRY_ENTITY});
    }

    /**
     * Merges the visible grid into the cached map. It drops only the previous node's list, because
     * the grid holds that list's current state. Rows of any other group found in the grid are
     * appended to that group's existing list, which is why load and save start from an empty
     * cache.
     */
    private Map<String, List<Map<String, String>>> cacheEntry() {
        Map<String, List<Map<String, String>>> cachedInfo = new HashMap<>();
        String entryCache = this.getPageCache().get(CACHE_ENTRY);
        if (StringUtils.isNotEmpty(entryCache)) {
            cachedInfo = (Map<String, List<Map<String, String>>>) SerializationUtils.deSerializeFromBase64(entryCache);
        }
        // 当前显示的审核要素分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // 先清除上一分组的数据,新的数据再重新由entry组装
        String preSelectNode = this.getPageCache().get(SELECTED_NODE);
        if (StringUtils.isNotEmpty(preSelectNode)) {
            cachedInfo.remove(preSelectNode);
        }
        if (entryEntity != null && !entryEntity.isEmpty()) {
            Map<String, Object> firstAddEntryGroupMap = new HashMap<>(2);
            for (DynamicObject entry : entryEntity) {
                String groupNo = entry.getString("auditelementgroupno");
                Long groupId = entry.getLong("auditelementgroupid");
                // 首行所在组
                if(firstAddEntryGroupMap.size()==0){
                    firstAddEntryGroupMap.put("auditelementgroupno",groupNo);
                    firstAddEntryGroupMap.put("auditelementgroupid",groupId);
                }
                // 分组编号为空的分录行,默认添加到第一行所在组
                if(StringUtils.isEmpty(groupNo)){
                    groupId= Long.valueOf(firstAddEntryGroupMap.getOrDefault("auditelementgroupid",0L).toString());
                    groupNo=(String)firstAddEntryGroupMap.getOrDefault("auditelementgroupno","");
                }
                List<Map<String, String>> groupAuditElementList = cachedInfo.getOrDefault(groupNo, new ArrayList<>());
                String auditElementNo = entry.getString("auditelementno");
                String auditElementName = entry.getString("auditelementname");
                String auditElementDesc = entry.getString("auditelementdesc");
                if (StringUtils.isEmpty(auditElementNo) || StringUtils.isEmpty(auditElementName)) {
                    // 核心数据为空不保存
                    continue;
                }
                Map<String, String> info = new HashMap<>();
                info.put("auditelementno", auditElementNo);
                info.put("auditelementname", auditElementName);
                info.put("auditelementdesc", auditElementDesc);
                info.put("auditelementgroupid", String.valueOf(groupId));
                info.put("fieldtype",entry.getString("fieldtype"));
                groupAuditElementList.add(info);
                cachedInfo.put(groupNo, groupAuditElementList);
            }
        }
        // The current focus, or header when nothing is focused, becomes the node whose list the
        // next call will replace.
        this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(cachedInfo));
        // 暂存最近一次打开的节点
        String focusNode = this.getTreeFocusNodeId();
        this.getPageCache().put(SELECTED_NODE, focusNode == null ? TREE_NODE_HEADER : focusNode);
        return cachedInfo;
    }

    /**
     * 获取树焦点
     */
    private String getTreeFocusNodeId() {
        // Returns null when the tree has no focused node.
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return null;
        }
        return (String) focusNode.get("id");
    }

    /**
     * 缓存分组信息，在关闭或保存时候，根据暂存新增的分组处理未保存直接关闭的分组
     */
    private void cacheGroupInfo() {
        // Snapshots the group ids currently in the field, as a Base64 set; clearNoSavedGroup uses
        // it as the baseline.
        Set<Long> groupIdSet = new HashSet<>();
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            groupIdSet = auditElementGroupCollection.stream().map(group -> group.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        this.getPageCache().put(CACHE_GROUP, SerializationUtils.serializeToBase64(groupIdSet));
    }

    /**
     * 保存或关闭时清除未保存的分组
     */
    private void clearNoSavedGroup(boolean isSave) {
        // Compares the current field ids with the snapshot. On save, the snapshot minus current
        // gives groups removed from the template; they are deleted and the snapshot is refreshed.
        // On close, current minus snapshot gives groups created since; they are deleted. Example:
        // snapshot {1,2} and current {2,3}: a save deletes 1 and stores {2,3}, a close deletes 3.
        Set<Long> groupIdSet = new HashSet<>();
        // 当前模板下的分组id
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            groupIdSet = auditElementGroupCollection.stream().map(group -> group.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        Set<Long> cachedIdSet = new HashSet<>();
        String cachedGroupInfo = this.getPageCache().get(CACHE_GROUP);
        if (StringUtils.isNotEmpty(cachedGroupInfo)) {
            cachedIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(cachedGroupInfo);
        }
        // 需要删除的分组id
        if (isSave) {
            // 移除真正要保存的分组后,cachedIdSet里残余的就是要删除的分组
            cachedIdSet.removeAll(groupIdSet);
            if (!cachedIdSet.isEmpty()) {
                // 删除已移除的分组
                DeleteServiceHelper.delete("fgptas_auditelement_group", new QFilter[] {new QFilter("id", "in", cachedIdSet)});
            }
            // 重新暂存分组id
            this.cacheGroupInfo();
        } else {
            groupIdSet.removeAll(cachedIdSet);
            if (!groupIdSet.isEmpty()) {
                // 如果是暂存就关闭,groupIdSet中剩余的就是暂存新增的分组
                DeleteServiceHelper.delete("fgptas_auditelement_group", new QFilter[] {new QFilter("id", "in", groupIdSet)});
            }
        }
    }

}
