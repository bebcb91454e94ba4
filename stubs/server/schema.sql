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
    loginName VARCHAR(100) NOT NULL UNIQUE,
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
