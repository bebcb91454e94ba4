CREATE TABLE company (
    company_id VARCHAR(64) PRIMARY KEY,
    organization_name VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE session (
    session_id VARCHAR(64) PRIMARY KEY,
    session_key VARCHAR(64) NOT NULL,
    user_id VARCHAR(64) NOT NULL,
    created_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE app_version (
    company_id VARCHAR(64) NOT NULL,
    edition VARCHAR(10) NOT NULL,
    android_build_url VARCHAR(200),
    android_build_id VARCHAR(20),
    android_verison VARCHAR(20)
);
CREATE TABLE mobile_nav_menu (
    company_id VARCHAR(64) NOT NULL,
    menu_name VARCHAR(100) NOT NULL,
    menu_label VARCHAR(100) NOT NULL,
    menu_url VARCHAR(200),
    menu_icon VARCHAR(10),
    sort_order INT NOT NULL
);
-- The entities the app names (entityName): one table each, its columns named as the app's fields.
CREATE TABLE entity (
    entity_name VARCHAR(64) PRIMARY KEY,
    label VARCHAR(100) NOT NULL,
    id_field VARCHAR(64) NOT NULL,
    name_field VARCHAR(64) NOT NULL,
    id_prefix VARCHAR(3) NOT NULL
);
-- Fields whose stored value is an id (Lookup) or a pick-list value (PickList): the list shows the
-- display text under the field's name and the stored value under "<field>-value".
CREATE TABLE entity_field (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    label VARCHAR(100) NOT NULL,
    field_type VARCHAR(20) NOT NULL,
    lookup_entity VARCHAR(64),
    sort_order INT NOT NULL
);
CREATE TABLE pick_list_entry (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    value INT NOT NULL,
    label VARCHAR(100) NOT NULL,
    is_default BOOLEAN DEFAULT FALSE
);
CREATE TABLE Businessunit (
    businessUnitId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    name VARCHAR(100) NOT NULL,
    parentBusinessUnitId VARCHAR(64)
);
CREATE TABLE Role (
    roleId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    name VARCHAR(100) NOT NULL,
    isDisabled INT DEFAULT 0
);
CREATE TABLE User (
    userId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    loginName VARCHAR(100) NOT NULL,
    password VARCHAR(100) NOT NULL,
    userName VARCHAR(100) NOT NULL,
    mobilePhone VARCHAR(30),
    email VARCHAR(100),
    myAvatar VARCHAR(200),
    businessUnitId VARCHAR(64),
    roleId VARCHAR(64),
    isDisabled INT DEFAULT 0,
    jpushUserId VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- Sharing (the share picker): who a record is shared with. shared_with_entity is the entity of
-- shared_with_id (User, Businessunit, Role), or company for the whole company.
CREATE TABLE sharing (
    entity_name VARCHAR(64) NOT NULL,
    record_id VARCHAR(64) NOT NULL,
    shared_with_entity VARCHAR(64) NOT NULL,
    shared_with_id VARCHAR(64) NOT NULL,
    shared_by VARCHAR(64) NOT NULL,
    shared_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- Pickers (customer, related record, subject/area and quick-word pickers): accounts with their
-- contacts, quick words, and the subject and area trees.
CREATE TABLE Account (
    accountId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    accountName VARCHAR(200) NOT NULL,
    shortName VARCHAR(100),
    quickCode VARCHAR(100),
    phone VARCHAR(30),
    owningHighSea VARCHAR(64),
    ownerId VARCHAR(64),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE Contact (
    contactId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    contactName VARCHAR(100) NOT NULL,
    quickCode VARCHAR(100),
    accountId VARCHAR(64),
    mobilePhone VARCHAR(30),
    phone VARCHAR(30),
    homePhone VARCHAR(30),
    ownerId VARCHAR(64),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE QuickWord (
    quickWordId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    content VARCHAR(500) NOT NULL,
    entityName VARCHAR(64) NOT NULL,
    applyToAll INT DEFAULT 0,
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- A root subject (no parent) names the entity and field whose lookup shows it.
CREATE TABLE Subject (
    subjectId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    label VARCHAR(100) NOT NULL,
    parentSubjectId VARCHAR(64),
    entityName VARCHAR(64),
    fieldName VARCHAR(64),
    sortOrder INT NOT NULL
);
CREATE TABLE Area (
    areaId VARCHAR(64) PRIMARY KEY,
    label VARCHAR(100) NOT NULL,
    parentAreaId VARCHAR(64),
    sortOrder INT NOT NULL
);
-- Approvals (new approval, local files): approvals with their history rows and expense rows, the
-- attachments of records, what a new record can be related to, and the approval list's type menu.
CREATE TABLE Approval (
    approvalId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    systemTypeCode INT NOT NULL,
    content VARCHAR(2000),
    approverId VARCHAR(64),
    accountId VARCHAR(64),
    contactId VARCHAR(64),
    finished INT DEFAULT 0,
    beginTime TIMESTAMP,
    endTime TIMESTAMP,
    travelCity VARCHAR(100),
    approvalHours DECIMAL(10, 2),
    approvalAmount DECIMAL(14, 2),
    location VARCHAR(200),
    locationData VARCHAR(100),
    tags VARCHAR(500),
    relateId VARCHAR(64),
    relateRecordContent VARCHAR(500),
    voiceFileUrl VARCHAR(2000),
    photoFileUrl VARCHAR(2000),
    attachmentFileUrl VARCHAR(2000),
    isPrivate INT DEFAULT 0,
    createdBy VARCHAR(64),
    owningUser VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- approvalType: 0 submitted, 1 agreed, 2 refused, 3 reconsider, 4 cancelled.
CREATE TABLE ApprovalHistory (
    historyId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    approvalId VARCHAR(64) NOT NULL,
    content VARCHAR(2000),
    nextApproverId VARCHAR(64),
    approvalType INT,
    voiceFileUrl VARCHAR(2000),
    photoFileUrl VARCHAR(2000),
    attachmentFileUrl VARCHAR(2000),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE ExpenseItem (
    expenseItemId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    approvalId VARCHAR(64) NOT NULL,
    itemName VARCHAR(200),
    itemAmount DECIMAL(14, 2),
    description VARCHAR(500),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- A file kept with a record (objectId); createdBy as the app sends it.
CREATE TABLE Attachment (
    attachmentId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    objectId VARCHAR(64),
    attachmentFileName VARCHAR(200),
    attachmentFileUrl VARCHAR(500),
    attachmentFileSize BIGINT,
    attachmentType VARCHAR(20),
    createdBy VARCHAR(100),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- The entities a record of entity_name can be related to, and their fields searched and shown
-- (comma-separated).
CREATE TABLE relate_record_entity (
    entity_name VARCHAR(64) NOT NULL,
    related_entity VARCHAR(64) NOT NULL,
    search_fields VARCHAR(200) NOT NULL,
    show_fields VARCHAR(200) NOT NULL,
    sort_order INT NOT NULL
);
CREATE TABLE approval_type_menu (
    menu_label VARCHAR(100) NOT NULL,
    menu_url VARCHAR(200) NOT NULL,
    sort_order INT NOT NULL
);
-- Audit flows (the audit-flow screens): each entity's flows with their steps in order (auditers:
-- the step's auditors' user ids joined by ","), where each record stands in its flow, and the
-- history of what was done at each step. Files: folders (the folder screens).
CREATE TABLE audit_flow (
    flow_id VARCHAR(64) PRIMARY KEY,
    entity_name VARCHAR(64) NOT NULL,
    flow_name VARCHAR(100) NOT NULL,
    can_repeal INT DEFAULT 0
);
CREATE TABLE audit_flow_step (
    step_id VARCHAR(64) PRIMARY KEY,
    flow_id VARCHAR(64) NOT NULL,
    step_name VARCHAR(100) NOT NULL,
    sort_order INT NOT NULL,
    auditers VARCHAR(1000) NOT NULL,
    can_select INT DEFAULT 0,
    can_close INT DEFAULT 0,
    can_free_back INT DEFAULT 0
);
CREATE TABLE audit_record (
    record_id VARCHAR(64) PRIMARY KEY,
    flow_id VARCHAR(64) NOT NULL,
    state INT NOT NULL,
    step_id VARCHAR(64),
    auditers VARCHAR(1000),
    submitted_by VARCHAR(64) NOT NULL
);
CREATE TABLE audit_history (
    history_id VARCHAR(64) PRIMARY KEY,
    seq BIGINT AUTO_INCREMENT,
    record_id VARCHAR(64) NOT NULL,
    step_id VARCHAR(64),
    audit_state INT NOT NULL,
    auditer VARCHAR(64) NOT NULL,
    remark VARCHAR(2000),
    photos VARCHAR(4000),
    attachments VARCHAR(4000),
    next_step_id VARCHAR(64),
    next_auditers VARCHAR(1000),
    audited_on TIMESTAMP NOT NULL
);
CREATE TABLE Folder (
    folderId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    folderName VARCHAR(200) NOT NULL,
    parentFolderId VARCHAR(64),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- Record forms (forms, lookups, duplicates, drafts): the server's form layouts and their rules,
-- the custom order entity with its detail rows, drafts, and the business registry's stand-in.
-- A field's type, label and lookup entity are in entity_field; a pick list's choices in
-- pick_list_entry.
ALTER TABLE Account ADD COLUMN industry INT;
ALTER TABLE Account ADD COLUMN city VARCHAR(100);
ALTER TABLE Account ADD COLUMN tags VARCHAR(200);
ALTER TABLE Account ADD COLUMN address VARCHAR(200);
ALTER TABLE Account ADD COLUMN remark VARCHAR(1000);
ALTER TABLE Contact ADD COLUMN email VARCHAR(100);
ALTER TABLE Contact ADD COLUMN title VARCHAR(100);
ALTER TABLE Contact ADD COLUMN birthday DATE;
CREATE TABLE e__Order (
    orderId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    orderName VARCHAR(200) NOT NULL,
    accountId VARCHAR(64),
    contactId VARCHAR(64),
    contactPhone VARCHAR(30),
    orderDate DATE,
    status INT,
    amount DECIMAL(20, 2),
    remark VARCHAR(1000),
    photos VARCHAR(2000),
    attachments VARCHAR(2000),
    relatedContacts VARCHAR(2000),
    ownerId VARCHAR(64),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE e__OrderItem (
    orderItemId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    orderId VARCHAR(64),
    productName VARCHAR(200) NOT NULL,
    quantity DECIMAL(20, 2),
    price DECIMAL(20, 2),
    amount DECIMAL(20, 2),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- An entity's form: whether its records take comments and go through an audit flow.
CREATE TABLE form (
    entity_name VARCHAR(64) PRIMARY KEY,
    use_comment BOOLEAN DEFAULT FALSE,
    use_audit_flow BOOLEAN DEFAULT FALSE
);
-- A form's sections in order; is_spread 'true' shows a section folded.
CREATE TABLE form_section (
    entity_name VARCHAR(64) NOT NULL,
    section_no INT NOT NULL,
    title VARCHAR(100),
    is_spread VARCHAR(5),
    pack_up_detail BOOLEAN DEFAULT FALSE
);
-- A section's cells, one a row: required (req non-blank), editable on create or update, shown on
-- a read page, text-area rows, date precision (1 year .. 6 second), the default value
-- ('$NOW$' for now), and whether a picture may be taken or chosen (a file attached) and a location
-- found by itself.
CREATE TABLE form_cell (
    entity_name VARCHAR(64) NOT NULL,
    section_no INT NOT NULL,
    row_no INT NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    req VARCHAR(10),
    can_create BOOLEAN DEFAULT TRUE,
    can_update BOOLEAN DEFAULT TRUE,
    readable BOOLEAN DEFAULT TRUE,
    text_rows INT DEFAULT 0,
    date_length INT DEFAULT 0,
    default_value VARCHAR(100),
    allow_photograph BOOLEAN DEFAULT FALSE,
    allow_upload BOOLEAN DEFAULT FALSE,
    auto_location BOOLEAN DEFAULT FALSE
);
-- More about a form field: the fields a lookup shows (comma-separated), a date's type, and for a
-- computed field its formula, an SQL expression over the record's own columns.
CREATE TABLE form_field (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    lookup_show_fields VARCHAR(200),
    date_type VARCHAR(10),
    formula VARCHAR(500)
);
-- A master entity's detail entity and the detail's field holding the master's id.
CREATE TABLE detail_entity (
    master_entity VARCHAR(64) NOT NULL,
    detail_entity VARCHAR(64) NOT NULL,
    master_field VARCHAR(64) NOT NULL
);
-- Cascades between two lookups of a form: the main field's record narrows the associate field
-- to records whose relation field refers to it, and picking the associate fills the main.
CREATE TABLE cascade_rule (
    entity_name VARCHAR(64) NOT NULL,
    main_field VARCHAR(64) NOT NULL,
    associate_field VARCHAR(64) NOT NULL,
    relation_field VARCHAR(64) NOT NULL
);
-- What a record picked for a lookup brings into the form: its source field fills dest_field.
CREATE TABLE field_mapping (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    source_field VARCHAR(64) NOT NULL,
    dest_field VARCHAR(64) NOT NULL
);
-- Duplicate rules: a record whose field equals another record's (ignoring case and blanks at the
-- ends) is a duplicate; forbid_save refuses it, allow_cover lets it cover the other record,
-- allow_create lets it be saved all the same.
CREATE TABLE repeat_rule (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    forbid_save BOOLEAN DEFAULT FALSE,
    allow_cover BOOLEAN DEFAULT FALSE,
    allow_create BOOLEAN DEFAULT FALSE
);
-- Drafts: a form its user saved unfinished, to be opened again as a new record.
CREATE TABLE draft (
    draftId VARCHAR(64) PRIMARY KEY,
    userId VARCHAR(64) NOT NULL,
    entityName VARCHAR(64) NOT NULL,
    relativeId VARCHAR(64),
    mainData VARCHAR(100000),
    detailData VARCHAR(100000),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- The business registry (an outside service): registered companies, and which of their fields
-- fill which account fields.
CREATE TABLE business_info (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(200) NOT NULL,
    legalPerson VARCHAR(100),
    regCapital VARCHAR(100),
    address VARCHAR(200),
    phone VARCHAR(30)
);
CREATE TABLE business_mapping (
    biz_field VARCHAR(64) NOT NULL,
    account_field VARCHAR(64) NOT NULL
);
-- Home pages (account, contact and record home pages): accounts' parent accounts and pool claims,
-- the pool accounts, privileges per role, each entity's home-page tabs ("%s" in criteria stands for
-- the record's id) and "new" menu, work-flow steps with the steps done per record, progress-axis
-- points (reached when list_entity holds a record the criteria select), and the high seas.
ALTER TABLE Account ADD COLUMN parentAccountId VARCHAR(64);
ALTER TABLE Account ADD COLUMN applyStatus INT DEFAULT 0;
CREATE VIEW AccountPool AS SELECT * FROM Account WHERE owningHighSea IS NOT NULL;
CREATE TABLE privilege (
    code INT PRIMARY KEY,
    entity_name VARCHAR(64) NOT NULL,
    action VARCHAR(20) NOT NULL
);
-- all_records 1: the role holds the privilege on every record; 0: only on the records the user owns.
CREATE TABLE role_privilege (
    role_id VARCHAR(64) NOT NULL,
    code INT NOT NULL,
    all_records INT NOT NULL
);
CREATE TABLE home_page_menu (
    entity_name VARCHAR(64) NOT NULL,
    menu_name VARCHAR(64) NOT NULL,
    menu_label VARCHAR(100) NOT NULL,
    list_entity VARCHAR(64),
    criteria VARCHAR(500),
    sort_order INT NOT NULL
);
CREATE TABLE record_menu (
    entity_name VARCHAR(64) NOT NULL,
    menu_id VARCHAR(64) NOT NULL,
    menu_label VARCHAR(100) NOT NULL,
    parent_id VARCHAR(64) NOT NULL,
    is_parent BOOLEAN NOT NULL,
    event_type_code INT NOT NULL,
    sort_order INT NOT NULL
);
-- action_type 0 creates a step_entity record, 1 edits one: the record itself when relation_field is
-- null, else one whose relation_field holds the record's id.
CREATE TABLE work_flow_step (
    flow_step_id VARCHAR(64) PRIMARY KEY,
    entity_name VARCHAR(64) NOT NULL,
    sort_order INT NOT NULL,
    step_entity VARCHAR(64) NOT NULL,
    action_type INT NOT NULL,
    relation_field VARCHAR(64)
);
CREATE TABLE work_flow_done (
    flow_step_id VARCHAR(64) NOT NULL,
    record_id VARCHAR(64) NOT NULL
);
CREATE TABLE progress_axis_point (
    entity_name VARCHAR(64) NOT NULL,
    sort_order INT NOT NULL,
    point_name VARCHAR(100) NOT NULL,
    list_entity VARCHAR(64) NOT NULL,
    criteria VARCHAR(500) NOT NULL
);
-- A high sea belongs to the users of its business unit, or to everyone when it has none.
CREATE TABLE HighSea (
    highSeaId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    highSeaName VARCHAR(100) NOT NULL,
    businessUnitId VARCHAR(64)
);
-- Follow-ups, with their comments, likes, gold rewards, approval decisions and reminders.
-- A follow-up with a reminder is due at its begin time (reminderTime); tasks and logs are the
-- follow-ups of type 4 and 6.
CREATE TABLE Activity (
    activityId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    systemTypeCode INT NOT NULL,
    content VARCHAR(4000),
    accountId VARCHAR(64),
    contactId VARCHAR(64),
    principalId VARCHAR(64),
    relatedActivityId VARCHAR(64),
    relateId VARCHAR(64),
    relateRecordContent VARCHAR(500),
    tags VARCHAR(500),
    trackProgress INT,
    finished INT DEFAULT 0,
    beginTime TIMESTAMP,
    endTime TIMESTAMP,
    reminderMinutes INT,
    reminderTime TIMESTAMP GENERATED ALWAYS AS (CASE WHEN reminderMinutes >= 0 THEN beginTime END),
    location VARCHAR(200),
    locationData VARCHAR(100),
    phoneNumber VARCHAR(30),
    voiceFileUrl VARCHAR(2000),
    photoFileUrl VARCHAR(2000),
    attachmentFileUrl VARCHAR(2000),
    isPrivate INT DEFAULT 0,
    createdBy VARCHAR(64),
    owningUser VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    modifiedOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE VIEW Task AS SELECT * FROM Activity WHERE systemTypeCode = 4;
CREATE VIEW Feed AS SELECT * FROM Activity WHERE systemTypeCode = 6;
-- A comment on any record (objectId), a reply when it names its parent comment.
CREATE TABLE Comment (
    commentId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    objectId VARCHAR(64) NOT NULL,
    parentCommentId VARCHAR(64),
    content VARCHAR(4000),
    voiceFileUrl VARCHAR(2000),
    photoFileUrl VARCHAR(2000),
    attachmentFileUrl VARCHAR(2000),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE MyLike (
    likeId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    objectId VARCHAR(64) NOT NULL,
    flag INT DEFAULT 1,
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE GoldReward (
    goldRewardId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    activityId VARCHAR(64) NOT NULL,
    goldValue INT NOT NULL,
    content VARCHAR(500),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- A user's gold: the balance, and the gold pool the user may give from (pool_left null: no limit).
CREATE TABLE gold_account (
    user_id VARCHAR(64) PRIMARY KEY,
    gold_value INT NOT NULL,
    pool_id VARCHAR(64),
    pool_left INT
);
-- A field a list computes for each record: expression is SQL whose one parameter is the record's id;
-- always_shown fields come with every record, the others only when asked for.
CREATE TABLE derived_field (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    expression VARCHAR(1000) NOT NULL,
    always_shown BOOLEAN DEFAULT FALSE
);
-- Each file sent to the server: its size, and the length in seconds of a voice note.
CREATE TABLE stored_file (
    file_key VARCHAR(500) PRIMARY KEY,
    file_size BIGINT NOT NULL,
    voice_seconds INT
);
CREATE TABLE app_setting (
    setting_name VARCHAR(64) PRIMARY KEY,
    setting_value VARCHAR(200) NOT NULL
);
-- Whom a record is shared with, by name.
CREATE VIEW sharing_name AS SELECT s.record_id, s.shared_with_id, s.shared_by, s.shared_on,
    COALESCE(u.userName, b.name, r.name, '全公司') AS name FROM sharing s
    LEFT JOIN User u ON u.userId = s.shared_with_id LEFT JOIN Businessunit b ON b.businessUnitId = s.shared_with_id
    LEFT JOIN Role r ON r.roleId = s.shared_with_id;
-- Attendance, nearby customers, calls and statistics: each organisation's attendance rule (a
-- shift's start and end "HH:mm", the sign point and the metres from it a sign counts within), the
-- signs (one Attendance record a user a day; status a pick list), appeals against them, accounts'
-- locations (address, "$$", then "lat,lng"), and the analyses: in catalogs, each counts an entity's
-- records (or sums value_field) by group_field, a field or an SQL expression, and names its chart
-- type.
CREATE TABLE attendance_rule (
    rule_id VARCHAR(64) PRIMARY KEY,
    organization_id VARCHAR(64) NOT NULL,
    class_name VARCHAR(100) NOT NULL,
    start_time VARCHAR(5) NOT NULL,
    end_time VARCHAR(5) NOT NULL,
    point_name VARCHAR(200) NOT NULL,
    latitude DOUBLE NOT NULL,
    longitude DOUBLE NOT NULL,
    radius INT NOT NULL
);
CREATE TABLE Attendance (
    attendanceId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    owningUser VARCHAR(64) NOT NULL,
    attendanceDate DATE NOT NULL,
    attendanceScheduleId VARCHAR(64),
    startWorkTime TIMESTAMP,
    onPosition VARCHAR(200),
    onLngLat VARCHAR(100),
    workOnDesc VARCHAR(500),
    endWorkTime TIMESTAMP,
    offPosition VARCHAR(200),
    offLngLat VARCHAR(100),
    workOffDesc VARCHAR(500),
    status INT DEFAULT 1
);
CREATE TABLE AttendanceAppeal (
    appealId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    attendanceId VARCHAR(64) NOT NULL,
    owningUser VARCHAR(64) NOT NULL,
    reason VARCHAR(500),
    approver VARCHAR(64),
    handleResult INT,
    handleTime TIMESTAMP,
    handleDesc VARCHAR(500)
);
ALTER TABLE Account ADD COLUMN location VARCHAR(200);
CREATE TABLE analysis_catalog (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    sort_order INT NOT NULL
);
CREATE TABLE analysis (
    id VARCHAR(64) PRIMARY KEY,
    catalog_id VARCHAR(64) NOT NULL,
    name VARCHAR(100) NOT NULL,
    chart_type VARCHAR(20) NOT NULL,
    entity_name VARCHAR(64) NOT NULL,
    group_field VARCHAR(200) NOT NULL,
    value_field VARCHAR(64),
    series_name VARCHAR(100) NOT NULL,
    sort_order INT NOT NULL
);
-- Lists (customer, approval and follow-up lists): each entity's saved list filters, the fields its
-- list's filter offers (default_search: those the search box searches), and MySQL's YEARWEEK and
-- DATE_FORMAT, which list criteria use.
CREATE TABLE mobile_list_filter (
    entity_name VARCHAR(64) NOT NULL,
    name VARCHAR(100) NOT NULL,
    criteria VARCHAR(500) NOT NULL,
    sort_order INT NOT NULL
);
CREATE TABLE search_field (
    entity_name VARCHAR(64) NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    label VARCHAR(100) NOT NULL,
    field_type VARCHAR(20) NOT NULL,
    lookup_entity VARCHAR(64),
    sort_order INT NOT NULL,
    default_search BOOLEAN DEFAULT FALSE
);
CREATE ALIAS YEARWEEK FOR "com.lordetor.server.ListFilters.yearWeek";
CREATE ALIAS DATE_FORMAT FOR "com.lordetor.server.ListFilters.dateFormat";
-- Feed, knowledge base, messages: a post is a follow-up (Activity) of type 6 with an id of prefix
-- 014, listed as Feed or Fresh; freshType 0 share, 1 question (its gold reward and the user
-- rewarded), 2 vote (options as JSON), 3 notice (with receipts), 4/5/6 week, month and day reports
-- (their period and the user who comments on them). A range ("...UserAndUnit") is the users' ids
-- joined by ",". Gold exchange requests, documents of the knowledge base's folders, and each
-- user's messages and to-dos (category message or todo) with their types.
ALTER TABLE Activity ADD COLUMN freshType INT;
ALTER TABLE Activity ADD COLUMN askUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN askRewardValue INT;
ALTER TABLE Activity ADD COLUMN askRewardUser VARCHAR(64);
ALTER TABLE Activity ADD COLUMN voteOptions VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN voteType INT;
ALTER TABLE Activity ADD COLUMN voteMultLimit INT;
ALTER TABLE Activity ADD COLUMN votePrivate INT;
ALTER TABLE Activity ADD COLUMN voteDeadline TIMESTAMP;
ALTER TABLE Activity ADD COLUMN voteUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN voteSuccessUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN noticeUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN noticeIsReceipt INT;
ALTER TABLE Activity ADD COLUMN noticeReceiptUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN noticeReadUserAndUnit VARCHAR(4000);
ALTER TABLE Activity ADD COLUMN noticeDeadline TIMESTAMP;
ALTER TABLE Activity ADD COLUMN noticeDeadlineSel VARCHAR(30);
ALTER TABLE Activity ADD COLUMN reportApprover VARCHAR(64);
ALTER TABLE Activity ADD COLUMN reportTimeSel VARCHAR(30);
ALTER TABLE Activity ADD COLUMN reportStartTime TIMESTAMP;
ALTER TABLE Activity ADD COLUMN reportEndTime TIMESTAMP;
CREATE OR REPLACE VIEW Task AS SELECT * FROM Activity WHERE systemTypeCode = 4;
CREATE OR REPLACE VIEW Feed AS SELECT * FROM Activity WHERE systemTypeCode = 6;
CREATE OR REPLACE VIEW Fresh AS SELECT * FROM Activity WHERE systemTypeCode = 6;
CREATE TABLE GoldExchange (
    exchangeId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    description VARCHAR(200) NOT NULL,
    photoFileUrl VARCHAR(500),
    number INT NOT NULL,
    goldValue INT NOT NULL,
    status INT DEFAULT 0,
    remark VARCHAR(500),
    approverId VARCHAR(64),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE Document (
    documentId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    folderId VARCHAR(64) NOT NULL,
    documentFileName VARCHAR(200) NOT NULL,
    documentFileUrl VARCHAR(500),
    documentFileSize BIGINT DEFAULT 0,
    documentType VARCHAR(20),
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE message_type (
    type_key VARCHAR(40) PRIMARY KEY,
    category VARCHAR(10) NOT NULL,
    label VARCHAR(100) NOT NULL,
    sort_order INT NOT NULL
);
CREATE TABLE message (
    message_id VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL,
    msg_type VARCHAR(40) NOT NULL,
    content VARCHAR(500),
    record_content VARCHAR(4000),
    sender_id VARCHAR(64),
    entity_name VARCHAR(64),
    layout_name VARCHAR(64),
    related_id VARCHAR(64),
    is_read INT DEFAULT 0,
    created_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- Home page and settings: a user's personal information, registrations by e-mail, feedback.
ALTER TABLE User ADD COLUMN gender INT;
ALTER TABLE User ADD COLUMN birthday DATE;
ALTER TABLE User ADD COLUMN workPhone VARCHAR(30);
ALTER TABLE User ADD COLUMN QQ VARCHAR(30);
ALTER TABLE User ADD COLUMN weibo VARCHAR(100);
ALTER TABLE User ADD COLUMN description VARCHAR(1000);
ALTER TABLE User ADD CONSTRAINT user_login UNIQUE (organizationId, loginName);
CREATE TABLE email_registration (
    email_address VARCHAR(100) PRIMARY KEY,
    registered_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE Feedback (
    feedbackId VARCHAR(64) PRIMARY KEY,
    organizationId VARCHAR(64) NOT NULL,
    content VARCHAR(2000) NOT NULL,
    createdBy VARCHAR(64),
    createdOn TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
