INSERT INTO company VALUES ('001-000000000000000000000000000000000001', '示例公司');
INSERT INTO company VALUES ('001-000000000000000000000000000000000002', '新版公司');
INSERT INTO app_version VALUES ('001-000000000000000000000000000000000001', 'public', '/dl/download/crm.apk', '1', '1.0');
INSERT INTO app_version VALUES ('001-000000000000000000000000000000000002', 'public', '/dl/download/crm.apk', '2', '2.0');
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Account', '客户', '', 'E7FD', 1);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Activity', '跟进', '', 'E0B9', 2);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Approval', '审批', '', 'E8E8', 3);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'Feed', '动态', '', 'E8AF', 4);
INSERT INTO mobile_nav_menu VALUES ('001-000000000000000000000000000000000001', 'File', '文件', '', 'E2C7', 5);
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
    ('Account', 'Contact', '联系人', 'Contact', 'accountId = ''%s''', 1),
    ('Account', 'Approval', '审批', 'Approval', 'accountId = ''%s''', 2),
    ('Account', 'Account', '下级客户', 'Account', 'parentAccountId = ''%s''', 3),
    ('Contact', 'Approval', '审批', 'Approval', 'contactId = ''%s''', 1),
    ('Contact', 'Account', '客户', 'Account', 'exists Contact[accountId = ^.accountId and contactId = ''%s'']', 2),
    ('AccountPool', 'info', '资料', NULL, NULL, 1),
    ('AccountPool', 'Contact', '联系人', 'Contact', 'accountId = ''%s''', 2);
INSERT INTO record_menu VALUES
    ('AccountPool', 'fresh', '跟进', '0', TRUE, 0, 1),
    ('AccountPool', 'phone', '电话', 'fresh', FALSE, 1, 2),
    ('AccountPool', 'visit', '拜访', 'fresh', FALSE, 2, 3),
    ('AccountPool', 'korrelat', '关联', '0', TRUE, 0, 4),
    ('AccountPool', 'Contact', '联系人', 'korrelat', FALSE, 0, 5);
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
