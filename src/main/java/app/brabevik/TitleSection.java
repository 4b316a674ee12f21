package app.brabevik;

/**
 * A section that carries only a title.
 */
public final class TitleSection extends FloatValueBase {
    public final String title;

    public TitleSection(String title) {
        super();
        this.title = title;
    }
}
