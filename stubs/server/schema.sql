CREATE TABLE company (
    company_id VARCHAR(64) PRIMARY KEY,
    organization_name VARCHAR(100) NOT NULL UNIQUE
);
CREATE TABLE business_unit (
    business_unit_id VARCHAR(64) PRIMARY KEY,
    company_id VARCHAR(64) NOT NULL,
    unit_name VARCHAR(100) NOT NULL
);
CREATE TABLE role (
    role_id VARCHAR(64) PRIMARY KEY,
    company_id VARCHAR(64) NOT NULL,
    role_name VARCHAR(100) NOT NULL
);
CREATE TABLE users (
    user_id VARCHAR(64) PRIMARY KEY,
    company_id VARCHAR(64) NOT NULL,
    user_name VARCHAR(100) NOT NULL UNIQUE,
    password VARCHAR(100) NOT NULL,
    name VARCHAR(100) NOT NULL,
    business_unit_id VARCHAR(64),
    role_id VARCHAR(64),
    jpush_user_id VARCHAR(64)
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
