INSERT INTO company VALUES ('001-000000000000000000000000000000000001', '示例公司');
INSERT INTO company VALUES ('001-000000000000000000000000000000000002', '新版公司');
INSERT INTO app_version VALUES ('001-000000000000000000000000000000000001', 'public', '/dl/download/crm.apk', '1', '1.0');
INSERT INTO app_version VALUES ('001-000000000000000000000000000000000002', 'public', '/dl/download/crm.apk', '2', '2.0');
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Account', '客户', '', 'E7FD', 1);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Activity', '跟进', '', 'E0B9', 2);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Approval', '审批', '', 'E8E8', 3);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Feed', '动态', '', 'E8AF', 4);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'File', '文件', '', 'E2C7', 5);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'AccountPool', '公海', '', 'E0AF', 6);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Attendance', '考勤', '', 'E192', 7);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'AddressBook', '通讯录', '', 'E0BA', 8);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Message', '消息', '', 'E0C9', 9);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Task', '任务', '', 'E85D', 10);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Calendar', '日历', '', 'E916', 11);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Analysis', '统计', '', 'E6C4', 12);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'e__Order', '订单', '', 'E8CC', 13);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Draft', '草稿箱', '', 'E151', 14);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000002', 'Account', '客户', '', 'E7FD', 1);
INSERT INTO entity VALUES ('Businessunit', '部门', 'businessUnitId', 'name', '030');
INSERT INTO entity VALUES ('Role', '角色', 'roleId', 'name', '023');
INSERT INTO entity VALUES ('User', '用户', 'userId', 'userName', '027');
INSERT INTO entity_field VALUES ('User', 'businessUnitId', '部门', 'Lookup', 'Businessunit', 1);
INSERT INTO entity_field VALUES ('User', 'roleId', '角色', 'Lookup', 'Role', 2);
INSERT INTO Businessunit VALUES ('030-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '销售部', NULL);
INSERT INTO Businessunit VALUES ('030-000000000000000000000000000000000002', '001-000000000000000000000000000000000002', '销售部', NULL);
INSERT INTO Role (roleId, organizationId, name) VALUES ('023-000000000000000000000000000000000000', '001-000000000000000000000000000000000001', '系统管理员');
INSERT INTO Role (roleId, organizationId, name) VALUES ('023-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '销售代表');
INSERT INTO User (userId, organizationId, loginName, password, userName, mobilePhone, businessUnitId, roleId) VALUES
    ('027-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', 'admin', 'admin123', '管理员', '13800000001', '030-000000000000000000000000000000000001', '023-000000000000000000000000000000000000');
INSERT INTO User (userId, organizationId, loginName, password, userName, mobilePhone, businessUnitId, roleId) VALUES
    ('027-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', 'zhangsan', 'zs123456', '张三', '13800000002', '030-000000000000000000000000000000000001', '023-000000000000000000000000000000000001');
INSERT INTO User (userId, organizationId, loginName, password, userName, mobilePhone, businessUnitId, roleId) VALUES
    ('027-000000000000000000000000000000000003', '001-000000000000000000000000000000000002', 'lisi', 'ls123456', '李四', '13800000003', '030-000000000000000000000000000000000002', '023-000000000000000000000000000000000001');
-- Sharing (the share picker): more colleagues, departments and roles to choose from.
INSERT INTO Businessunit VALUES ('030-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '市场部', NULL);
INSERT INTO Businessunit VALUES ('030-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', '客服部', NULL);
INSERT INTO Role (roleId, organizationId, name) VALUES ('023-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '销售经理');
INSERT INTO Role (roleId, organizationId, name) VALUES ('023-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '客服专员');
INSERT INTO User (userId, organizationId, loginName, password, userName, mobilePhone, businessUnitId, roleId) VALUES
    ('027-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', 'wangwu', 'ww123456', '王五', '13800000004', '030-000000000000000000000000000000000003', '023-000000000000000000000000000000000002');
INSERT INTO User (userId, organizationId, loginName, password, userName, mobilePhone, businessUnitId, roleId) VALUES
    ('027-000000000000000000000000000000000005', '001-000000000000000000000000000000000001', 'zhaoliu', 'zl123456', '赵六', '13800000005', '030-000000000000000000000000000000000004', '023-000000000000000000000000000000000003');
-- Pickers: accounts with contacts (quick codes for the A-Z bar; 24 more contacts for paging),
-- quick words, two-level subjects and areas. 新版公司 has an account of its own.
INSERT INTO entity VALUES ('Account', '客户', 'accountId', 'accountName', '002');
INSERT INTO entity VALUES ('Contact', '联系人', 'contactId', 'contactName', '003');
INSERT INTO entity VALUES ('QuickWord', '快捷短语', 'quickWordId', 'content', '041');
INSERT INTO entity VALUES ('Subject', '科目', 'subjectId', 'label', '042');
INSERT INTO entity VALUES ('Area', '区域', 'areaId', 'label', '043');
INSERT INTO entity_field VALUES ('Contact', 'accountId', '客户', 'Lookup', 'Account', 1);
INSERT INTO Account (accountId, organizationId, accountName, shortName, quickCode, phone) VALUES
    ('002-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '北京华创科技有限公司', '华创', 'BJHCKJ', '010-66660001'),
    ('002-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '上海东方贸易公司', '东方贸易', 'SHDFMY', '021-66660002'),
    ('002-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '深圳蓝海电子', '蓝海', 'SZLHDZ', '0755-66660003'),
    ('002-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', '3M中国', NULL, '3MZG', '021-66660004'),
    ('002-000000000000000000000000000000000005', '001-000000000000000000000000000000000002', '新版客户', NULL, 'XBKH', NULL);
INSERT INTO Contact (contactId, organizationId, contactName, quickCode, accountId, mobilePhone) VALUES
    ('003-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '张伟', 'ZW', '002-000000000000000000000000000000000001', '13900000001'),
    ('003-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '李娜', 'LN', '002-000000000000000000000000000000000001', '13900000002'),
    ('003-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '王芳', 'WF', '002-000000000000000000000000000000000002', '13900000003'),
    ('003-000000000000000000000000000000000099', '001-000000000000000000000000000000000002', '新版联系人', 'XBLXR', '002-000000000000000000000000000000000005', NULL);
INSERT INTO Contact (contactId, organizationId, contactName, quickCode, accountId, mobilePhone)
    SELECT '003-' || LPAD(CAST(X + 100 AS VARCHAR), 36, '0'), '001-000000000000000000000000000000000001', '测试联系人' || LPAD(CAST(X AS VARCHAR), 2, '0'),
        'CSLXR' || X, '002-000000000000000000000000000000000003', '1370000' || LPAD(CAST(X AS VARCHAR), 4, '0') FROM SYSTEM_RANGE(1, 24);
INSERT INTO QuickWord (quickWordId, organizationId, content, entityName, applyToAll, createdBy) VALUES
    ('041-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '已电话沟通，客户有意向', 'Activity', 1, '027-000000000000000000000000000000000001'),
    ('041-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '下周再次拜访', 'Activity', 1, '027-000000000000000000000000000000000001'),
    ('041-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '请尽快审批', 'Approval', 1, '027-000000000000000000000000000000000001');
INSERT INTO Subject VALUES
    ('042-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '管理费用', NULL, 'Approval', 'subjectId', 1),
    ('042-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '销售费用', NULL, 'Approval', 'subjectId', 2),
    ('042-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '办公费', '042-000000000000000000000000000000000001', NULL, NULL, 1),
    ('042-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', '差旅费', '042-000000000000000000000000000000000001', NULL, NULL, 2),
    ('042-000000000000000000000000000000000005', '001-000000000000000000000000000000000001', '广告费', '042-000000000000000000000000000000000002', NULL, NULL, 1);
INSERT INTO Area VALUES
    ('043-000000000000000000000000000000000001', '安徽省', NULL, 1),
    ('043-000000000000000000000000000000000002', '江苏省', NULL, 2),
    ('043-000000000000000000000000000000000003', '合肥市', '043-000000000000000000000000000000000001', 1),
    ('043-000000000000000000000000000000000004', '芜湖市', '043-000000000000000000000000000000000001', 2),
    ('043-000000000000000000000000000000000005', '南京市', '043-000000000000000000000000000000000002', 1);
-- Approvals: a general approval for admin, a leave approval admin asked zhangsan for, an expense
-- approval with its rows; what approvals can be related to; the type menu.
INSERT INTO entity VALUES ('Approval', '审批', 'approvalId', 'content', '011');
INSERT INTO entity VALUES ('ExpenseItem', '报销明细', 'expenseItemId', 'itemName', '012');
INSERT INTO entity VALUES ('ApprovalHistory', '审批历史', 'historyId', 'content', '013');
INSERT INTO entity VALUES ('Attachment', '附件', 'attachmentId', 'attachmentFileName', '015');
INSERT INTO entity_field VALUES ('Approval', 'approverId', '审批人', 'Lookup', 'User', 1);
INSERT INTO entity_field VALUES ('Approval', 'accountId', '客户', 'Lookup', 'Account', 2);
INSERT INTO entity_field VALUES ('Approval', 'contactId', '联系人', 'Lookup', 'Contact', 3);
INSERT INTO entity_field VALUES ('Approval', 'createdBy', '申请人', 'Lookup', 'User', 4);
INSERT INTO entity_field VALUES ('Approval', 'owningUser', '所有者', 'Lookup', 'User', 5);
INSERT INTO entity_field VALUES ('ApprovalHistory', 'nextApproverId', '下一审批人', 'Lookup', 'User', 1);
INSERT INTO entity_field VALUES ('ApprovalHistory', 'createdBy', '操作人', 'Lookup', 'User', 2);
INSERT INTO Approval (approvalId, organizationId, systemTypeCode, content, approverId, accountId, finished, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('011-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', 1, '申请采购一台打印机', '027-000000000000000000000000000000000001', '002-000000000000000000000000000000000001', 0,
     '027-000000000000000000000000000000000002', '027-000000000000000000000000000000000002', '2024-05-06 09:00:00', '2024-05-06 09:00:00');
INSERT INTO Approval (approvalId, organizationId, systemTypeCode, content, approverId, finished, beginTime, endTime, approvalHours, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('011-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', 2, '事假一天', '027-000000000000000000000000000000000002', 1, '2024-05-08 09:00:00', '2024-05-08 18:00:00', 8,
     '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-07 10:00:00', '2024-05-07 15:00:00');
INSERT INTO Approval (approvalId, organizationId, systemTypeCode, content, approverId, finished, approvalAmount, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('011-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', 5, '五月客户拜访费用', '027-000000000000000000000000000000000004', 0, 560,
     '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-20 17:30:00', '2024-05-20 17:30:00');
INSERT INTO ExpenseItem VALUES
    ('012-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000003', '交通费', 180, '打车', '027-000000000000000000000000000000000001', '2024-05-20 17:30:00'),
    ('012-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000003', '餐费', 380, '客户午餐', '027-000000000000000000000000000000000001', '2024-05-20 17:30:00');
INSERT INTO ApprovalHistory (historyId, organizationId, approvalId, content, nextApproverId, approvalType, createdBy, createdOn) VALUES
    ('013-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000001', '提交', '027-000000000000000000000000000000000001', 0, '027-000000000000000000000000000000000002', '2024-05-06 09:00:00'),
    ('013-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000002', '提交', '027-000000000000000000000000000000000002', 0, '027-000000000000000000000000000000000001', '2024-05-07 10:00:00'),
    ('013-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000002', '同意', NULL, 1, '027-000000000000000000000000000000000002', '2024-05-07 15:00:00'),
    ('013-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000003', '提交', '027-000000000000000000000000000000000004', 0, '027-000000000000000000000000000000000001', '2024-05-20 17:30:00');
INSERT INTO relate_record_entity VALUES
    ('Approval', 'Account', 'accountName,shortName', 'accountName,phone', 1),
    ('Approval', 'Contact', 'contactName,mobilePhone', 'contactName,mobilePhone', 2);
INSERT INTO approval_type_menu VALUES
    ('普通审批', '1', 1),
    ('请假审批', '2', 2),
    ('加班审批', '3', 3),
    ('出差审批', '4', 4),
    ('报销审批', '5', 5),
    ('报价审批', '6', 6),
    ('发盘审批', '7', 7);
-- Audit flows: one flow for accounts, two steps (the first can end the flow early and its auditor
-- chooses who audits the second; the second can send the flow back to an earlier approval).
-- Files: the root folder and one folder in it.
INSERT INTO audit_flow VALUES ('044-000000000000000000000000000000000001', 'Account', '客户审批', 1);
INSERT INTO audit_flow_step VALUES
    ('045-000000000000000000000000000000000001', '044-000000000000000000000000000000000001', '部门经理审批', 1, '027-000000000000000000000000000000000001', 0, 1, 0),
    ('045-000000000000000000000000000000000002', '044-000000000000000000000000000000000001', '总经理审批', 2, '027-000000000000000000000000000000000001,027-000000000000000000000000000000000002', 1, 0, 1);
INSERT INTO entity VALUES ('Folder', '文件夹', 'folderId', 'folderName', '009');
INSERT INTO entity_field VALUES ('Folder', 'parentFolderId', '上级文件夹', 'Lookup', 'Folder', 1);
INSERT INTO entity_field VALUES ('Folder', 'createdBy', '创建人', 'Lookup', 'User', 2);
INSERT INTO Folder (folderId, organizationId, folderName, parentFolderId, createdBy) VALUES
    ('009-000000000000000000000000000000000000', '001-000000000000000000000000000000000001', '全部文件', NULL, '027-000000000000000000000000000000000001'),
    ('009-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '合同', '009-000000000000000000000000000000000000', '027-000000000000000000000000000000000001');
-- Record forms: the forms of accounts (a new account is made with its first contact), contacts
-- and orders with their pictures, attachments, related contacts and detail rows; cascades, field
-- mappings, duplicate rules, a seeded order and the business registry's companies.
INSERT INTO entity VALUES ('e__Order', '订单', 'orderId', 'orderName', '701');
INSERT INTO entity VALUES ('e__OrderItem', '订单明细', 'orderItemId', 'productName', '702');
INSERT INTO entity_field VALUES ('Account', 'accountName', '客户名称', 'Text', NULL, 1);
INSERT INTO entity_field VALUES ('Account', 'shortName', '简称', 'Text', NULL, 2);
INSERT INTO entity_field VALUES ('Account', 'phone', '电话', 'phone', NULL, 3);
INSERT INTO entity_field VALUES ('Account', 'industry', '行业', 'PickList', NULL, 4);
INSERT INTO entity_field VALUES ('Account', 'city', '城市', 'Text', NULL, 5);
INSERT INTO entity_field VALUES ('Account', 'tags', '标签', 'Text', NULL, 6);
INSERT INTO entity_field VALUES ('Account', 'address', '地址', 'Text', NULL, 7);
INSERT INTO entity_field VALUES ('Account', 'remark', '备注', 'TextArea', NULL, 8);
INSERT INTO entity_field VALUES ('Contact', 'contactName', '姓名', 'Text', NULL, 2);
INSERT INTO entity_field VALUES ('Contact', 'mobilePhone', '手机', 'mobilephone', NULL, 3);
INSERT INTO entity_field VALUES ('Contact', 'phone', '电话', 'phone', NULL, 4);
INSERT INTO entity_field VALUES ('Contact', 'email', '邮箱', 'email', NULL, 5);
INSERT INTO entity_field VALUES ('Contact', 'title', '职务', 'Text', NULL, 6);
INSERT INTO entity_field VALUES ('Contact', 'birthday', '生日', 'DatePicker', NULL, 7);
INSERT INTO entity_field VALUES ('e__Order', 'orderName', '订单名称', 'Text', NULL, 1);
INSERT INTO entity_field VALUES ('e__Order', 'accountId', '客户', 'Lookup', 'Account', 2);
INSERT INTO entity_field VALUES ('e__Order', 'contactId', '联系人', 'Lookup', 'Contact', 3);
INSERT INTO entity_field VALUES ('e__Order', 'contactPhone', '联系电话', 'phone', NULL, 4);
INSERT INTO entity_field VALUES ('e__Order', 'orderDate', '下单日期', 'DatePicker', NULL, 5);
INSERT INTO entity_field VALUES ('e__Order', 'status', '状态', 'PickList', NULL, 6);
INSERT INTO entity_field VALUES ('e__Order', 'amount', '金额', 'Money', NULL, 7);
INSERT INTO entity_field VALUES ('e__Order', 'remark', '备注', 'TextArea', NULL, 8);
INSERT INTO entity_field VALUES ('e__Order', 'photos', '图片', 'Picture', NULL, 9);
INSERT INTO entity_field VALUES ('e__Order', 'attachments', '附件', 'attachment', NULL, 10);
INSERT INTO entity_field VALUES ('e__Order', 'relatedContacts', '相关联系人', 'ReferenceList', 'Contact', 11);
INSERT INTO entity_field VALUES ('e__OrderItem', 'orderId', '订单', 'Lookup', 'e__Order', 1);
INSERT INTO entity_field VALUES ('e__OrderItem', 'productName', '产品', 'Text', NULL, 2);
INSERT INTO entity_field VALUES ('e__OrderItem', 'quantity', '数量', 'Number', NULL, 3);
INSERT INTO entity_field VALUES ('e__OrderItem', 'price', '单价', 'Money', NULL, 4);
INSERT INTO entity_field VALUES ('e__OrderItem', 'amount', '金额', 'Money', NULL, 5);
INSERT INTO pick_list_entry VALUES ('Account', 'industry', 1, '制造业', FALSE);
INSERT INTO pick_list_entry VALUES ('Account', 'industry', 2, '互联网', FALSE);
INSERT INTO pick_list_entry VALUES ('Account', 'industry', 3, '零售', FALSE);
INSERT INTO pick_list_entry VALUES ('e__Order', 'status', 1, '草稿', TRUE);
INSERT INTO pick_list_entry VALUES ('e__Order', 'status', 2, '已确认', FALSE);
INSERT INTO pick_list_entry VALUES ('e__Order', 'status', 3, '已完成', FALSE);
INSERT INTO form VALUES ('Account', TRUE, TRUE), ('Contact', TRUE, FALSE), ('e__Order', TRUE, FALSE), ('e__OrderItem', FALSE, FALSE);
INSERT INTO form_section VALUES ('Account', 1, '基本信息', NULL, FALSE), ('Account', 2, '其他信息', NULL, FALSE),
    ('Contact', 1, '联系人信息', NULL, FALSE), ('e__Order', 1, '订单信息', NULL, FALSE), ('e__OrderItem', 1, '订单明细', NULL, FALSE);
INSERT INTO form_cell (entity_name, section_no, row_no, field_name, req) VALUES
    ('Account', 1, 1, 'accountName', 'true'), ('Account', 1, 2, 'shortName', NULL), ('Account', 1, 3, 'phone', NULL),
    ('Account', 1, 4, 'industry', NULL), ('Account', 1, 5, 'city', NULL), ('Account', 1, 6, 'tags', NULL),
    ('Account', 1, 7, 'address', NULL), ('Contact', 1, 1, 'contactName', 'true'), ('Contact', 1, 2, 'accountId', NULL),
    ('Contact', 1, 3, 'mobilePhone', NULL), ('Contact', 1, 4, 'phone', NULL), ('Contact', 1, 5, 'email', NULL),
    ('Contact', 1, 6, 'title', NULL), ('e__Order', 1, 1, 'orderName', 'true'), ('e__Order', 1, 2, 'accountId', 'true'),
    ('e__Order', 1, 3, 'contactId', NULL), ('e__Order', 1, 4, 'contactPhone', NULL), ('e__Order', 1, 6, 'status', NULL),
    ('e__OrderItem', 1, 1, 'productName', 'true'), ('e__OrderItem', 1, 2, 'quantity', NULL), ('e__OrderItem', 1, 3, 'price', NULL),
    ('e__Order', 1, 7, 'amount', NULL), ('e__OrderItem', 1, 4, 'amount', NULL), ('e__Order', 1, 11, 'relatedContacts', NULL);
INSERT INTO form_cell (entity_name, section_no, row_no, field_name, text_rows) VALUES ('Account', 2, 1, 'remark', 3), ('e__Order', 1, 8, 'remark', 3);
INSERT INTO form_cell (entity_name, section_no, row_no, field_name, date_length, default_value) VALUES
    ('Contact', 1, 7, 'birthday', 3, NULL), ('e__Order', 1, 5, 'orderDate', 3, '$NOW$');
INSERT INTO form_cell (entity_name, section_no, row_no, field_name, allow_photograph, allow_upload) VALUES
    ('e__Order', 1, 9, 'photos', TRUE, TRUE), ('e__Order', 1, 10, 'attachments', FALSE, TRUE);
INSERT INTO form_field VALUES ('Contact', 'accountId', 'accountName,phone', NULL, NULL), ('Contact', 'birthday', NULL, 'date', NULL),
    ('e__Order', 'accountId', 'accountName,phone', NULL, NULL), ('e__Order', 'contactId', 'contactName,mobilePhone', NULL, NULL),
    ('e__Order', 'orderDate', NULL, 'date', NULL),
    ('e__Order', 'amount', NULL, NULL, '(SELECT SUM(i.amount) FROM e__OrderItem i WHERE i.orderId = e__Order.orderId)'),
    ('e__OrderItem', 'amount', NULL, NULL, 'quantity * price');
INSERT INTO detail_entity VALUES ('e__Order', 'e__OrderItem', 'orderId');
INSERT INTO cascade_rule VALUES ('e__Order', 'accountId', 'contactId', 'accountId');
INSERT INTO field_mapping VALUES ('Contact', 'accountId', 'phone', 'phone'), ('e__Order', 'contactId', 'mobilePhone', 'contactPhone');
INSERT INTO repeat_rule VALUES ('Account', 'accountName', FALSE, TRUE, TRUE), ('Account', 'phone', FALSE, FALSE, TRUE),
    ('Contact', 'mobilePhone', FALSE, TRUE, TRUE), ('e__Order', 'orderName', TRUE, FALSE, FALSE);
INSERT INTO e__Order (orderId, organizationId, orderName, accountId, contactId, orderDate, status, amount, ownerId, createdBy) VALUES
    ('701-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '华创年度采购', '002-000000000000000000000000000000000001',
     '003-000000000000000000000000000000000001', '2024-05-01', 2, 300, '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001');
INSERT INTO e__OrderItem (orderItemId, organizationId, orderId, productName, quantity, price, amount, createdOn) VALUES
    ('702-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '701-000000000000000000000000000000000001', '打印机', 2, 100, 200, '2024-05-01 10:00:00'),
    ('702-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '701-000000000000000000000000000000000001', '硒鼓', 4, 25, 100, '2024-05-01 10:01:00');
INSERT INTO business_info VALUES ('BI-001', '北京华创科技有限公司', '王华', '1000万元', '北京市海淀区中关村大街1号', '010-88880001'),
    ('BI-002', '华创智能设备有限公司', '刘创', '500万元', '江苏省苏州市工业园区星湖街2号', '0512-88880002');
INSERT INTO business_mapping VALUES ('name', 'accountName'), ('phone', 'phone'), ('address', 'address');
-- Home pages: owners and a parent account (the organisation chart); 3M中国 waits in 华东公海; the
-- privilege codes the app asks for; the admin holds all of them, a sales representative all but
-- import (changing, deleting, sharing and assigning only what is theirs), a service clerk only
-- creates, reads and comments; tabs and "new" menus; an account work flow; an account progress
-- axis; three high seas.
UPDATE Account SET ownerId = '027-000000000000000000000000000000000001' WHERE accountId IN ('002-000000000000000000000000000000000001', '002-000000000000000000000000000000000002');
UPDATE Account SET ownerId = '027-000000000000000000000000000000000002' WHERE accountId = '002-000000000000000000000000000000000003';
UPDATE Account SET parentAccountId = '002-000000000000000000000000000000000001' WHERE accountId IN ('002-000000000000000000000000000000000002', '002-000000000000000000000000000000000003');
UPDATE Account SET owningHighSea = '050-000000000000000000000000000000000001' WHERE accountId = '002-000000000000000000000000000000000004';
UPDATE Contact SET ownerId = '027-000000000000000000000000000000000001' WHERE accountId <> '002-000000000000000000000000000000000003';
UPDATE Contact SET ownerId = '027-000000000000000000000000000000000002' WHERE accountId = '002-000000000000000000000000000000000003';
INSERT INTO entity VALUES ('AccountPool', '公海客户', 'accountId', 'accountName', '002');
INSERT INTO entity VALUES ('HighSea', '公海', 'highSeaId', 'highSeaName', '050');
INSERT INTO entity_field VALUES ('Account', 'owningHighSea', '所属公海', 'Lookup', 'HighSea', 2);
INSERT INTO entity_field VALUES ('Account', 'parentAccountId', '上级客户', 'Lookup', 'Account', 3);
INSERT INTO entity_field VALUES ('Account', 'applyStatus', '申领状态', 'PickList', NULL, 4);
INSERT INTO entity_field VALUES ('AccountPool', 'owningHighSea', '所属公海', 'Lookup', 'HighSea', 1);
INSERT INTO entity_field VALUES ('AccountPool', 'applyStatus', '申领状态', 'PickList', NULL, 2);
INSERT INTO pick_list_entry VALUES ('Account', 'applyStatus', 0, '未申领', TRUE), ('Account', 'applyStatus', 1, '已申领', FALSE),
    ('AccountPool', 'applyStatus', 0, '未申领', TRUE), ('AccountPool', 'applyStatus', 1, '已申领', FALSE);
INSERT INTO privilege VALUES
    (101, 'Account', 'create'), (102, 'Account', 'read'), (103, 'Account', 'write'), (104, 'Account', 'delete'),
    (105, 'Account', 'share'), (106, 'Account', 'assign'), (107, 'Account', 'import'),
    (201, 'Activity', 'create'), (202, 'Activity', 'read'), (203, 'Activity', 'write'), (204, 'Activity', 'delete'), (205, 'Activity', 'share'),
    (301, 'Task', 'create'), (302, 'Task', 'read'), (303, 'Task', 'write'), (304, 'Task', 'delete'), (305, 'Task', 'share'),
    (307, 'Comment', 'comment'),
    (401, 'Feed', 'create'), (402, 'Feed', 'read'), (403, 'Feed', 'write'), (404, 'Feed', 'delete'), (405, 'Feed', 'share'),
    (601, 'Contact', 'create'), (602, 'Contact', 'read'), (603, 'Contact', 'write'), (604, 'Contact', 'delete'),
    (605, 'Contact', 'share'), (606, 'Contact', 'assign'),
    (4201, 'Folder', 'create'), (4202, 'Folder', 'read'), (4203, 'Folder', 'write'), (4204, 'Folder', 'delete'),
    (4301, 'Document', 'create'), (4302, 'Document', 'read'), (4303, 'Document', 'write'), (4304, 'Document', 'delete'),
    (4401, 'Approval', 'create'), (4402, 'Approval', 'read'), (4403, 'Approval', 'write'), (4404, 'Approval', 'delete'),
    (4405, 'Approval', 'share'), (4406, 'Approval', 'assign'),
    (60901, 'Attendance', 'create'), (60902, 'Attendance', 'read'), (60904, 'Attendance', 'delete');
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000000', code, 1 FROM privilege;
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000001', code,
    CASE WHEN action IN ('create', 'read', 'comment') THEN 1 ELSE 0 END FROM privilege WHERE action <> 'import';
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000003', code, 1 FROM privilege WHERE action IN ('create', 'read', 'comment');
INSERT INTO home_page_menu VALUES
    ('Account', 'Activity', '跟进', 'Activity', '(accountId = ''%s'' or relateId = ''%s'') and systemTypeCode not in (3, 4, 5, 6)', 1),
    ('Account', 'Contact', '联系人', 'Contact', 'accountId = ''%s''', 2),
    ('Account', 'Attachment', '附件', 'Attachment', 'exists Activity[activityId = ^.objectId and accountId = ''%s'']'
        || ' or exists Approval[approvalId = ^.objectId and accountId = ''%s''] or objectId = ''%s''', 3),
    ('Account', 'Task', '任务', 'Activity', '(accountId = ''%s'' or relateId = ''%s'') and systemTypeCode = 4', 4),
    ('Account', 'Approval', '审批', 'Approval', 'accountId = ''%s''', 5),
    ('Account', 'Account', '下级客户', 'Account', 'parentAccountId = ''%s''', 6),
    ('Contact', 'Activity', '跟进', 'Activity', '(contactId = ''%s'' or relateId = ''%s'') and systemTypeCode not in (3, 4, 5, 6)', 1),
    ('Contact', 'Task', '任务', 'Activity', '(contactId = ''%s'' or relateId = ''%s'') and systemTypeCode = 4', 2),
    ('Contact', 'Attachment', '附件', 'Attachment', 'exists Activity[activityId = ^.objectId and contactId = ''%s'']'
        || ' or exists Approval[approvalId = ^.objectId and contactId = ''%s'']', 3),
    ('Contact', 'Approval', '审批', 'Approval', 'contactId = ''%s''', 4),
    ('Contact', 'Account', '客户', 'Account', 'exists Contact[accountId = ^.accountId and contactId = ''%s'']', 5),
    ('AccountPool', 'info', '资料', NULL, NULL, 1),
    ('AccountPool', 'Contact', '联系人', 'Contact', 'accountId = ''%s''', 2);
INSERT INTO record_menu VALUES
    ('AccountPool', 'fresh', '跟进', '0', TRUE, 0, 1),
    ('AccountPool', 'phone', '电话', 'fresh', FALSE, 1, 2),
    ('AccountPool', 'visit', '拜访', 'fresh', FALSE, 2, 3),
    ('AccountPool', 'korrelat', '关联', '0', TRUE, 0, 4),
    ('AccountPool', 'Contact', '联系人', 'korrelat', FALSE, 0, 5);
INSERT INTO record_menu SELECT v.e, m.* FROM (VALUES ('Account'), ('Contact')) v(e), (VALUES ('fresh', '跟进', '0', TRUE, 0, 1),
    ('phone', '电话', 'fresh', FALSE, 1, 2), ('visit', '拜访', 'fresh', FALSE, 2, 3), ('online', '在线', 'fresh', FALSE, 8, 4),
    ('email', '邮件', 'fresh', FALSE, 9, 5), ('other', '其他', 'fresh', FALSE, 7, 6), ('task', '任务', 'fresh', FALSE, 4, 7),
    ('approval', '审批', '0', TRUE, 0, 8), ('normalApproval', '普通审批', 'approval', FALSE, 0, 9), ('expenseApproval', '报销审批', 'approval', FALSE, 0, 10),
    ('quoteApproval', '报价审批', 'approval', FALSE, 0, 11), ('offerApproval', '发盘审批', 'approval', FALSE, 0, 12),
    ('korrelat', '关联', '0', TRUE, 0, 20), ('e__Order', '订单', 'korrelat', FALSE, 0, 23)) m(i, l, p, h, c, o);
INSERT INTO record_menu VALUES ('Account', 'attachment', '附件', '0', TRUE, 0, 13), ('Account', 'file', '文件', 'attachment', FALSE, 0, 14),
    ('Account', 'Account', '客户', 'korrelat', FALSE, 0, 21), ('Account', 'Contact', '联系人', 'korrelat', FALSE, 0, 22);
INSERT INTO work_flow_step VALUES
    ('051-000000000000000000000000000000000001', 'Account', 1, 'Contact', 0, 'accountId'),
    ('051-000000000000000000000000000000000002', 'Account', 2, 'Account', 1, NULL),
    ('051-000000000000000000000000000000000003', 'Account', 3, 'Contact', 1, 'accountId');
INSERT INTO progress_axis_point VALUES
    ('Account', 1, '建立客户', 'Account', 'accountId = ''%s'''),
    ('Account', 2, '添加联系人', 'Contact', 'accountId = ''%s'''),
    ('Account', 3, '发展下级客户', 'Account', 'parentAccountId = ''%s''');
INSERT INTO HighSea VALUES
    ('050-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '华东公海', '030-000000000000000000000000000000000001'),
    ('050-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '华南公海', NULL),
    ('050-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '客服公海', '030-000000000000000000000000000000000004');
-- Follow-ups: admin's call with zhangsan's comment, admin's reply, zhangsan's like and gold reward,
-- a visit and a task for zhangsan related to it; a comment on the printer approval; the types, the
-- progress steps, what a follow-up can be related to, the fields lists compute.
INSERT INTO entity VALUES ('Activity', '跟进', 'activityId', 'content', '004'), ('Task', '任务', 'activityId', 'content', '004'),
    ('Feed', '日志', 'activityId', 'content', '004'), ('Comment', '评论', 'commentId', 'content', '006'),
    ('MyLike', '赞', 'likeId', 'flag', '007'), ('GoldReward', '打赏', 'goldRewardId', 'content', '008');
INSERT INTO entity_field VALUES
    ('Activity', 'accountId', '客户', 'Lookup', 'Account', 1), ('Activity', 'contactId', '联系人', 'Lookup', 'Contact', 2),
    ('Activity', 'principalId', '责任人', 'Lookup', 'User', 3), ('Activity', 'createdBy', '创建人', 'Lookup', 'User', 4),
    ('Activity', 'owningUser', '所有者', 'Lookup', 'User', 5), ('Activity', 'relatedActivityId', '相关跟进', 'Lookup', 'Activity', 6),
    ('Activity', 'relateId', '关联记录', 'Lookup', NULL, 7), ('Activity', 'trackProgress', '跟进进度', 'PickList', NULL, 8),
    ('Activity', 'systemTypeCode', '类型', 'Code', NULL, 9),
    ('Comment', 'createdBy', '评论人', 'Lookup', 'User', 1), ('Comment', 'parentCommentId', '回复', 'Lookup', 'Comment', 2),
    ('MyLike', 'createdBy', '点赞人', 'Lookup', 'User', 1), ('Approval', 'relateId', '关联记录', 'Lookup', NULL, 6);
INSERT INTO entity_field SELECT v.e, field_name, label, field_type, lookup_entity, sort_order FROM entity_field, (VALUES ('Task'), ('Feed')) v(e)
    WHERE entity_name = 'Activity';
INSERT INTO pick_list_entry VALUES ('Activity', 'systemTypeCode', 1, '电话', FALSE), ('Activity', 'systemTypeCode', 2, '拜访', FALSE),
    ('Activity', 'systemTypeCode', 4, '任务', FALSE), ('Activity', 'systemTypeCode', 5, '备注', FALSE), ('Activity', 'systemTypeCode', 6, '日志', FALSE),
    ('Activity', 'systemTypeCode', 7, '其他', FALSE), ('Activity', 'systemTypeCode', 8, '在线', FALSE), ('Activity', 'systemTypeCode', 9, '邮件', FALSE),
    ('Activity', 'trackProgress', 10, '初步接触', TRUE), ('Activity', 'trackProgress', 20, '需求确认', FALSE),
    ('Activity', 'trackProgress', 30, '方案报价', FALSE), ('Activity', 'trackProgress', 40, '商务谈判', FALSE), ('Activity', 'trackProgress', 50, '赢单', FALSE);
INSERT INTO pick_list_entry SELECT v.e, field_name, value, label, is_default FROM pick_list_entry, (VALUES ('Task'), ('Feed')) v(e)
    WHERE entity_name = 'Activity';
INSERT INTO app_setting VALUES ('eventScheduleMust', 'false');
INSERT INTO relate_record_entity VALUES
    ('Activity', 'Account', 'accountName,shortName', 'accountName,phone', 1), ('Activity', 'Contact', 'contactName,mobilePhone', 'contactName,mobilePhone', 2),
    ('Activity', 'Approval', 'content', 'content', 3), ('Task', 'Account', 'accountName,shortName', 'accountName,phone', 1),
    ('Task', 'Activity', 'content', 'content', 2);
INSERT INTO derived_field SELECT v.e, c.f, REPLACE(c.x, '#', v.i), FALSE FROM (VALUES ('Activity', 'activityId'), ('Task', 'activityId'),
    ('Feed', 'activityId'), ('Approval', 'approvalId')) v(e, i), (VALUES ('commentCount', 'SELECT COUNT(*) FROM Comment WHERE objectId = ?'),
    ('sharingCount', 'SELECT COUNT(*) FROM sharing WHERE record_id = ?'), ('likeCount', 'SELECT COUNT(*) FROM MyLike WHERE objectId = ?'),
    ('attachmentCount', 'SELECT COUNT(*) FROM Attachment WHERE objectId = ?'), ('goldRewardCount', 'SELECT COUNT(*) FROM GoldReward WHERE activityId = ?'),
    ('todoCount', 'SELECT COUNT(*) FROM Activity WHERE relatedActivityId = ? AND systemTypeCode NOT IN (3, 4, 5, 6)'),
    ('taskCount', 'SELECT COUNT(*) FROM Activity WHERE relatedActivityId = ? AND systemTypeCode = 4'),
    ('historyCount', 'SELECT COUNT(*) FROM ApprovalHistory WHERE approvalId = ?')) c(f, x);
INSERT INTO derived_field SELECT v.e, 'myAvatar', 'SELECT u.myAvatar FROM ' || v.e || ' t JOIN User u ON u.userId = t.createdBy WHERE t.' || v.i || ' = ?', TRUE
    FROM (VALUES ('Activity', 'activityId'), ('Task', 'activityId'), ('Feed', 'activityId'), ('Comment', 'commentId'), ('MyLike', 'likeId'),
    ('Approval', 'approvalId'), ('ApprovalHistory', 'historyId')) v(e, i);
INSERT INTO derived_field SELECT v.e, c.f, c.x, TRUE FROM (VALUES ('Activity'), ('Task'), ('Feed'), ('Comment'), ('Approval'), ('ApprovalHistory')) v(e),
    (VALUES ('sharingAt', 'SELECT LISTAGG(DISTINCT name, '','') WITHIN GROUP (ORDER BY name) FROM sharing_name WHERE record_id = ?'),
    ('sharingAtId', 'SELECT CAST(JSON_OBJECTAGG(shared_with_id: name) AS VARCHAR) FROM (SELECT DISTINCT shared_with_id, name FROM sharing_name WHERE record_id = ?)')) c(f, x);
INSERT INTO Activity (activityId, organizationId, systemTypeCode, content, accountId, contactId, trackProgress, finished, beginTime, endTime, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('004-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', 1, '电话沟通打印机采购需求', '002-000000000000000000000000000000000001',
     '003-000000000000000000000000000000000001', 20, 1, '2024-05-10 10:00:00', '2024-05-10 10:00:00', '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-10 10:00:00', '2024-05-10 10:00:00');
INSERT INTO Activity (activityId, organizationId, systemTypeCode, content, accountId, principalId, relatedActivityId, finished, beginTime, reminderMinutes, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('004-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', 4, '准备报价单', '002-000000000000000000000000000000000001', '027-000000000000000000000000000000000002',
     '004-000000000000000000000000000000000001', 0, '2024-05-12 09:00:00', 30, '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-10 11:00:00', '2024-05-10 11:00:00'),
    ('004-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', 2, '上门演示样机', '002-000000000000000000000000000000000001', NULL,
     '004-000000000000000000000000000000000001', 0, '2024-05-15 14:00:00', NULL, '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-10 11:30:00', '2024-05-10 11:30:00');
INSERT INTO Comment (commentId, organizationId, objectId, parentCommentId, content, createdBy, createdOn) VALUES
    ('006-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '004-000000000000000000000000000000000001', NULL, '客户预算多少？', '027-000000000000000000000000000000000002', '2024-05-10 12:00:00'),
    ('006-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '004-000000000000000000000000000000000001', '006-000000000000000000000000000000000001', '两万以内', '027-000000000000000000000000000000000001', '2024-05-10 12:30:00'),
    ('006-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '011-000000000000000000000000000000000001', NULL, '型号已确认', '027-000000000000000000000000000000000001', '2024-05-06 10:00:00');
INSERT INTO MyLike VALUES ('007-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '004-000000000000000000000000000000000001', 1,
    '027-000000000000000000000000000000000002', '2024-05-10 12:05:00');
INSERT INTO GoldReward VALUES ('008-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '004-000000000000000000000000000000000001', 5,
    '跟进及时', '027-000000000000000000000000000000000002', '2024-05-10 13:00:00');
INSERT INTO gold_account VALUES ('027-000000000000000000000000000000000001', 100, '009-pool-000000000000000000000000000001', 50),
    ('027-000000000000000000000000000000000002', 20, NULL, NULL);
-- Attendance, nearby customers, calls and statistics: 示例公司's rule (正常班 09:00-18:00, signs
-- within 500 m of 示例公司总部); 张三's late day with his appeal waiting for the admin, and an early
-- day whose appeal was refused; the admin's normal day; where three accounts are; four analyses in
-- three catalogs.
INSERT INTO entity VALUES ('Attendance', '考勤', 'attendanceId', 'attendanceDate', '609'),
    ('AttendanceAppeal', '考勤申诉', 'appealId', 'reason', '610');
INSERT INTO entity_field VALUES ('Attendance', 'owningUser', '考勤人', 'Lookup', 'User', 1), ('Attendance', 'status', '状态', 'PickList', NULL, 2),
    ('AttendanceAppeal', 'handleResult', '处理结果', 'PickList', NULL, 1);
INSERT INTO pick_list_entry VALUES ('Attendance', 'status', 1, '正常', TRUE), ('Attendance', 'status', 2, '迟到', FALSE),
    ('Attendance', 'status', 3, '早退', FALSE), ('Attendance', 'status', 4, '地点异常', FALSE),
    ('AttendanceAppeal', 'handleResult', 1, '同意', FALSE), ('AttendanceAppeal', 'handleResult', 2, '驳回', FALSE);
INSERT INTO attendance_rule VALUES ('611-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '正常班',
    '09:00', '18:00', '示例公司总部', 39.9841, 116.3075, 500);
INSERT INTO Attendance (attendanceId, organizationId, owningUser, attendanceDate, attendanceScheduleId, startWorkTime, onPosition, onLngLat,
    workOnDesc, endWorkTime, offPosition, offLngLat, workOffDesc, status) VALUES
    ('609-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '027-000000000000000000000000000000000002',
     '2024-05-06', '611-000000000000000000000000000000000001', '2024-05-06 09:31:00', '示例公司总部', '39.9841,116.3075', '地铁故障',
     '2024-05-06 18:05:00', '示例公司总部', '39.9842,116.3076', '', 2),
    ('609-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '027-000000000000000000000000000000000002',
     '2024-05-07', '611-000000000000000000000000000000000001', '2024-05-07 08:50:00', '示例公司总部', '39.9841,116.3075', '',
     '2024-05-07 17:30:00', '北京市海淀区苏州街', '39.9750,116.3050', '外出拜访客户', 3),
    ('609-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', '027-000000000000000000000000000000000001',
     '2024-05-06', '611-000000000000000000000000000000000001', '2024-05-06 08:55:00', '示例公司总部', '39.9841,116.3075', '',
     '2024-05-06 18:10:00', '示例公司总部', '39.9841,116.3075', '', 1);
INSERT INTO AttendanceAppeal (appealId, organizationId, attendanceId, owningUser, reason, approver, handleResult, handleTime, handleDesc) VALUES
    ('610-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '609-000000000000000000000000000000000001',
     '027-000000000000000000000000000000000002', '地铁故障晚到', '027-000000000000000000000000000000000001', NULL, NULL, NULL),
    ('610-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '609-000000000000000000000000000000000002',
     '027-000000000000000000000000000000000002', '外出拜访客户', '027-000000000000000000000000000000000001', 2, '2024-05-08 10:00:00', '未报备外出');
UPDATE Account SET location = '北京市海淀区中关村大街1号$$39.9841,116.3075' WHERE accountId = '002-000000000000000000000000000000000001';
UPDATE Account SET location = '北京市朝阳区建国路88号$$39.9087,116.4603' WHERE accountId = '002-000000000000000000000000000000000002';
UPDATE Account SET location = '深圳市南山区科技园$$22.5405,113.9346' WHERE accountId = '002-000000000000000000000000000000000003';
INSERT INTO analysis_catalog VALUES ('612-000000000000000000000000000000000001', '客户分析', 1),
    ('612-000000000000000000000000000000000002', '销售分析', 2), ('612-000000000000000000000000000000000003', '考勤分析', 3);
INSERT INTO analysis VALUES
    ('613-000000000000000000000000000000000001', '612-000000000000000000000000000000000001', '联系人按客户分布', 'PIE', 'Contact', 'accountId', NULL, '联系人数', 1),
    ('613-000000000000000000000000000000000002', '612-000000000000000000000000000000000002', '订单金额按状态', 'FUNNEL', 'e__Order', 'status', 'amount', '订单金额', 1),
    ('613-000000000000000000000000000000000003', '612-000000000000000000000000000000000002', '每月订单金额', 'LINE', 'e__Order',
     'FORMATDATETIME(orderDate, ''yyyy-MM'')', 'amount', '订单金额', 2),
    ('613-000000000000000000000000000000000004', '612-000000000000000000000000000000000003', '考勤状态分布', 'BAR', 'Attendance', 'status', NULL, '人次', 1);
-- Lists: saved filters of accounts and contacts; the fields each list's filter offers and the
-- search box searches; the approval types to filter by; 深圳蓝海电子 an older, manufacturing
-- customer, 北京华创科技 an internet one.
INSERT INTO mobile_list_filter VALUES
    ('Account', '制造业客户', '(industry = 1)', 1),
    ('Account', '有简称的客户', '(shortName is not null)', 2),
    ('Contact', '测试联系人', '(contactName like ''测试%'')', 1);
INSERT INTO search_field VALUES
    ('Account', 'accountName', '客户名称', 'Text', NULL, 1, TRUE),
    ('Account', 'shortName', '简称', 'Text', NULL, 2, TRUE),
    ('Account', 'phone', '电话', 'phone', NULL, 3, TRUE),
    ('Account', 'industry', '行业', 'PickList', NULL, 4, FALSE),
    ('Account', 'city', '城市', 'Text', NULL, 5, FALSE),
    ('Account', 'createdOn', '创建时间', 'DateTime', NULL, 6, FALSE),
    ('Contact', 'contactName', '姓名', 'Text', NULL, 1, TRUE),
    ('Contact', 'mobilePhone', '手机', 'mobilephone', NULL, 2, TRUE),
    ('Contact', 'phone', '电话', 'phone', NULL, 3, TRUE),
    ('Contact', 'accountId', '客户', 'Lookup', 'Account', 4, FALSE),
    ('Contact', 'birthday', '生日', 'Date', NULL, 5, FALSE),
    ('Contact', 'createdOn', '创建时间', 'DateTime', NULL, 6, FALSE),
    ('Approval', 'systemTypeCode', '审批类型', 'PickList', NULL, 1, FALSE),
    ('Approval', 'content', '内容', 'Text', NULL, 2, FALSE),
    ('Approval', 'approverId', '审批人', 'Lookup', 'User', 3, FALSE),
    ('Approval', 'approvalAmount', '金额', 'money', NULL, 4, FALSE),
    ('Approval', 'createdOn', '申请时间', 'DateTime', NULL, 5, FALSE),
    ('Activity', 'content', '内容', 'Text', NULL, 1, FALSE),
    ('Activity', 'trackProgress', '跟进进度', 'PickList', NULL, 2, FALSE),
    ('Activity', 'accountId', '客户', 'Lookup', 'Account', 3, FALSE),
    ('Activity', 'tags', '标签', 'Text', NULL, 4, FALSE),
    ('Activity', 'beginTime', '开始时间', 'DateTime', NULL, 5, FALSE),
    ('Feed', 'content', '内容', 'Text', NULL, 1, FALSE),
    ('Feed', 'createdOn', '发布时间', 'DateTime', NULL, 2, FALSE);
INSERT INTO pick_list_entry VALUES
    ('Approval', 'systemTypeCode', 1, '普通审批', FALSE), ('Approval', 'systemTypeCode', 2, '请假审批', FALSE),
    ('Approval', 'systemTypeCode', 3, '加班审批', FALSE), ('Approval', 'systemTypeCode', 4, '出差审批', FALSE),
    ('Approval', 'systemTypeCode', 5, '报销审批', FALSE), ('Approval', 'systemTypeCode', 6, '报价审批', FALSE),
    ('Approval', 'systemTypeCode', 7, '发盘审批', FALSE);
UPDATE Account SET createdOn = '2024-01-10 09:00:00', industry = 1 WHERE accountId = '002-000000000000000000000000000000000003';
UPDATE Account SET industry = 2 WHERE accountId = '002-000000000000000000000000000000000001';
-- Feed, knowledge base, messages: posts (a share, admin's question with a reward of 10 that
-- zhangsan answered, zhangsan's vote that wangwu voted in, admin's notice that wangwu has read, and
-- zhangsan's day report for admin to comment on), the ranges' and reports' fields, zhangsan's gold
-- exchange request for admin, documents in the folders, and admin's messages and to-dos.
INSERT INTO entity VALUES ('Fresh', '动态', 'activityId', 'content', '014'), ('Document', '文档', 'documentId', 'documentFileName', '010'),
    ('GoldExchange', '金币兑换', 'exchangeId', 'description', '225');
INSERT INTO entity_field VALUES ('Activity', 'reportApprover', '点评人', 'Lookup', 'User', 10), ('Activity', 'askRewardUser', '获赏人', 'Lookup', 'User', 11),
    ('Activity', 'askUserAndUnit', '回答范围', 'Lookups', NULL, 12), ('Activity', 'voteUserAndUnit', '投票范围', 'Lookups', NULL, 13),
    ('Activity', 'voteSuccessUserAndUnit', '已投票', 'Lookups', NULL, 14), ('Activity', 'noticeUserAndUnit', '公告范围', 'Lookups', NULL, 15),
    ('Activity', 'noticeReceiptUserAndUnit', '回执范围', 'Lookups', NULL, 16), ('Activity', 'noticeReadUserAndUnit', '已回执', 'Lookups', NULL, 17),
    ('Document', 'folderId', '文件夹', 'Lookup', 'Folder', 1), ('Document', 'createdBy', '上传人', 'Lookup', 'User', 2);
INSERT INTO entity_field SELECT 'Fresh', field_name, label, field_type, lookup_entity, sort_order FROM entity_field WHERE entity_name = 'Activity';
INSERT INTO derived_field VALUES ('Activity', 'reportStatus', 'SELECT CASE WHEN EXISTS (SELECT 1 FROM Comment c WHERE c.objectId = a.activityId'
    || ' AND c.createdBy = a.reportApprover) THEN 1 ELSE 0 END FROM Activity a WHERE a.activityId = ?', FALSE);
INSERT INTO derived_field SELECT 'Fresh', field_name, expression, always_shown FROM derived_field WHERE entity_name = 'Activity';
INSERT INTO Activity (activityId, organizationId, systemTypeCode, finished, freshType, content, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('014-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', 6, 1, 0, '本周拜访了三家新客户',
     '027-000000000000000000000000000000000002', '027-000000000000000000000000000000000002', '2024-05-13 09:00:00', '2024-05-13 09:00:00');
INSERT INTO Activity (activityId, organizationId, systemTypeCode, finished, freshType, content, askUserAndUnit, askRewardValue, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('014-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', 6, 1, 1, '谁有华创科技采购部的联系方式？',
     '027-000000000000000000000000000000000002,027-000000000000000000000000000000000004', 10,
     '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-13 10:00:00', '2024-05-13 10:00:00');
INSERT INTO Activity (activityId, organizationId, systemTypeCode, finished, freshType, content, voteOptions, voteType, voteMultLimit, votePrivate, voteDeadline,
    voteUserAndUnit, voteSuccessUserAndUnit, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('014-000000000000000000000000000000000003', '001-000000000000000000000000000000000001', 6, 1, 2, '部门团建时间',
     '[{"id":"0","content":"周五下午","voteCount":1,"voteUsers":"027-000000000000000000000000000000000004"},{"id":"1","content":"周六上午","voteCount":0,"voteUsers":""}]',
     0, 1, 0, '2099-12-31 18:00:00', '027-000000000000000000000000000000000001,027-000000000000000000000000000000000002,027-000000000000000000000000000000000004,027-000000000000000000000000000000000005',
     '027-000000000000000000000000000000000004', '027-000000000000000000000000000000000002', '027-000000000000000000000000000000000002', '2024-05-13 11:00:00', '2024-05-13 11:00:00');
INSERT INTO Activity (activityId, organizationId, systemTypeCode, finished, freshType, content, noticeUserAndUnit, noticeIsReceipt, noticeReceiptUserAndUnit,
    noticeReadUserAndUnit, noticeDeadline, noticeDeadlineSel, createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('014-000000000000000000000000000000000004', '001-000000000000000000000000000000000001', 6, 1, 3, '五月销售会议于周五召开',
     '027-000000000000000000000000000000000001,027-000000000000000000000000000000000002,027-000000000000000000000000000000000004,027-000000000000000000000000000000000005', 1,
     '027-000000000000000000000000000000000002,027-000000000000000000000000000000000004', '027-000000000000000000000000000000000004', '2099-12-31 18:00:00', '7',
     '027-000000000000000000000000000000000001', '027-000000000000000000000000000000000001', '2024-05-13 12:00:00', '2024-05-13 12:00:00');
INSERT INTO Activity (activityId, organizationId, systemTypeCode, finished, freshType, content, reportApprover, reportTimeSel, reportStartTime, reportEndTime,
    createdBy, owningUser, createdOn, modifiedOn) VALUES
    ('014-000000000000000000000000000000000005', '001-000000000000000000000000000000000001', 6, 1, 6, '{"sumUp":"拜访华创科技","plan":"准备报价单"}',
     '027-000000000000000000000000000000000001', '2024-05-13', '2024-05-13 00:00:00', '2024-05-13 00:00:00',
     '027-000000000000000000000000000000000002', '027-000000000000000000000000000000000002', '2024-05-13 18:00:00', '2024-05-13 18:00:00');
INSERT INTO Comment (commentId, organizationId, objectId, content, createdBy, createdOn) VALUES
    ('006-000000000000000000000000000000000010', '001-000000000000000000000000000000000001', '014-000000000000000000000000000000000002', '采购部刘经理，13900000001',
     '027-000000000000000000000000000000000002', '2024-05-13 10:30:00');
INSERT INTO GoldExchange (exchangeId, organizationId, description, number, goldValue, approverId, createdBy, createdOn) VALUES
    ('225-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '定制保温杯', 2, 5, '027-000000000000000000000000000000000001',
     '027-000000000000000000000000000000000002', '2024-05-14 09:00:00');
INSERT INTO Document (documentId, organizationId, folderId, documentFileName, documentFileUrl, documentFileSize, documentType, createdBy, createdOn) VALUES
    ('010-000000000000000000000000000000000001', '001-000000000000000000000000000000000001', '009-000000000000000000000000000000000000', '产品介绍.pdf',
     'seed01/产品介绍.pdf', 2048, 'file', '027-000000000000000000000000000000000001', '2024-05-02 09:00:00'),
    ('010-000000000000000000000000000000000002', '001-000000000000000000000000000000000001', '009-000000000000000000000000000000000001', '华创采购合同.doc',
     'seed02/华创采购合同.doc', 4096, 'file', '027-000000000000000000000000000000000001', '2024-05-03 09:00:00');
INSERT INTO message_type VALUES ('comment', 'message', '评论通知', 1), ('like_me', 'message', '点赞通知', 2), ('approval', 'message', '审批通知', 3),
    ('at_me_fresh', 'message', '@我的消息', 4), ('audit_flow', 'todo', '流程审核', 1), ('todo_event_reminder', 'todo', '跟进提醒', 2),
    ('gold_exchange', 'todo', '金币兑换', 3);
INSERT INTO message (message_id, user_id, msg_type, content, record_content, sender_id, entity_name, layout_name, related_id, is_read, created_on) VALUES
    ('m-01', '027-000000000000000000000000000000000001', 'comment', '张三评论了你的问答', '采购部刘经理，13900000001', '027-000000000000000000000000000000000002',
     'Fresh', 'activityId', '014-000000000000000000000000000000000002', 0, '2024-05-13 10:30:00'),
    ('m-02', '027-000000000000000000000000000000000001', 'like_me', '张三赞了你的跟进', '电话沟通打印机采购需求', '027-000000000000000000000000000000000002',
     'Activity', 'activityId', '004-000000000000000000000000000000000001', 1, '2024-05-10 12:05:00'),
    ('m-03', '027-000000000000000000000000000000000001', 'approval', '王五提交了审批', '五月客户拜访费用', '027-000000000000000000000000000000000004',
     'Approval', 'approvalId', '011-000000000000000000000000000000000003', 0, '2024-05-09 09:00:00'),
    ('m-04', '027-000000000000000000000000000000000001', 'at_me_fresh', '【日报】张三请你点评', '{"sumUp":"拜访华创科技","plan":"准备报价单"}',
     '027-000000000000000000000000000000000002', 'Fresh', 'activityId', '014-000000000000000000000000000000000005', 0, '2024-05-13 18:00:00'),
    ('t-01', '027-000000000000000000000000000000000001', 'audit_flow', '订单待审核', '华创年度采购', '027-000000000000000000000000000000000001',
     'e__Order', 'orderId', '701-000000000000000000000000000000000001', 0, '2024-05-01 10:00:00'),
    ('t-02', '027-000000000000000000000000000000000001', 'todo_event_reminder', '跟进提醒', '准备报价单', '027-000000000000000000000000000000000001',
     'Activity', 'activityId', '004-000000000000000000000000000000000002', 0, '2024-05-12 09:00:00'),
    ('t-03', '027-000000000000000000000000000000000001', 'gold_exchange', '张三申请兑换定制保温杯', '定制保温杯 × 2', '027-000000000000000000000000000000000002',
     'GoldExchange', 'exchangeId', '225-000000000000000000000000000000000001', 0, CURRENT_TIMESTAMP);
-- Record pages: the custom order's privileges (of a custom entity, code 5 is assign and 6 share), for
-- its home page's edit, delete, assign and share.
INSERT INTO privilege VALUES (70101, 'e__Order', 'create'), (70102, 'e__Order', 'read'), (70103, 'e__Order', 'write'),
    (70104, 'e__Order', 'delete'), (70105, 'e__Order', 'assign'), (70106, 'e__Order', 'share');
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000000', code, 1 FROM privilege WHERE entity_name = 'e__Order';
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000001', code,
    CASE WHEN action IN ('create', 'read') THEN 1 ELSE 0 END FROM privilege WHERE entity_name = 'e__Order';
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000003', code, 1 FROM privilege
    WHERE entity_name = 'e__Order' AND action IN ('create', 'read');
-- Home page and settings: a user's gender, feedback records, and the organisation and user the test
-- login screen names (DemoOrg, admin).
INSERT INTO entity_field VALUES ('User', 'gender', '性别', 'PickList', NULL, 3);
INSERT INTO pick_list_entry VALUES ('User', 'gender', 1, '男', FALSE), ('User', 'gender', 2, '女', FALSE);
INSERT INTO entity VALUES ('Feedback', '意见反馈', 'feedbackId', 'content', '240');
INSERT INTO company VALUES ('001-000000000000000000000000000000000003', 'DemoOrg');
INSERT INTO Role (roleId, organizationId, name) VALUES ('023-000000000000000000000000000000000010', '001-000000000000000000000000000000000003', '系统管理员');
INSERT INTO role_privilege SELECT '023-000000000000000000000000000000000010', code, 1 FROM privilege;
INSERT INTO User (userId, organizationId, loginName, password, userName, roleId) VALUES
    ('027-000000000000000000000000000000000010', '001-000000000000000000000000000000000003', 'admin', 'YOUR_PASSWORD', '演示管理员', '023-000000000000000000000000000000000010');
-- Record forms: an order whose remark repeats another's may cover it or be saved all the same.
INSERT INTO repeat_rule VALUES ('e__Order', 'remark', FALSE, TRUE, TRUE);
