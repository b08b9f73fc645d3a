/*
 * Holds one style's six string fields, each written through its own setter; only artwork,
 * image_url and model can be read back. A field whose setter is never called stays null, as
 * APITest shows for a style with no model key.
 */
package me.bralefen.prisma.core;

/**
 * Picture style as the server describes it. API.parseStyles fills it.
 */
public class Style {

    private String artist;
    private String artwork;
    private String id;
    private String image_url;
    /**
     * The value MainActivity stores as the style id when a page is tapped.
     */
    private String model;
    private String order;

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtwork() {
        return artwork;
    }

    public void setArtwork(String artwork) {
        this.artwork = artwork;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
