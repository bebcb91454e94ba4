package com.lordetor.server;

/**
 * The subject (科目) and area (区域) trees of the multi-level lookup (part of the server stand-in):
 * mobileSubject/* list one level, the roots or the children of a node. A node without children is
 * a leaf. Subject roots belong to the entity and field whose lookup shows them.
 */
class Subjects {

    private final CrmServer server;

    Subjects(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileSubject/querySubjectRoot", CrmServer.signedIn(request -> server.query(
                "SELECT subjectId AS \"subjectId\", label AS \"label\" FROM Subject WHERE parentSubjectId IS NULL"
                        + " AND entityName = ? AND fieldName = ? AND organizationId = ? ORDER BY sortOrder",
                request.get("entityName"), request.get("fieldName"), request.user.get("companyId"))));
        server.handle("mobileSubject/querySubjectChildren", CrmServer.signedIn(request -> server.query(
                "SELECT subjectId AS \"subjectId\", label AS \"label\" FROM Subject WHERE parentSubjectId = ? ORDER BY sortOrder",
                request.get("id"))));
        server.handle("mobileSubject/queryAreaRoot", CrmServer.signedIn(request -> server.query(
                "SELECT areaId AS \"areaId\", label AS \"label\" FROM Area WHERE parentAreaId IS NULL ORDER BY sortOrder")));
        server.handle("mobileSubject/queryAreaChildren", CrmServer.signedIn(request -> server.query(
                "SELECT areaId AS \"areaId\", label AS \"label\" FROM Area WHERE parentAreaId = ? ORDER BY sortOrder",
                request.get("id"))));
    }
}
