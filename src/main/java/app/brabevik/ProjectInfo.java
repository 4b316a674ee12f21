package app.brabevik;

/** Client, project/area and engineer printed on the reports; blank fields are left out. */
public final class ProjectInfo {
    public final String client;
    public final String project;
    public final String engineer;

    public ProjectInfo(String client, String project, String engineer) {
        this.client = client;
        this.project = project;
        this.engineer = engineer;
    }
}
