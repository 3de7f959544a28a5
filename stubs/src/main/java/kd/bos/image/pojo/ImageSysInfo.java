// Stand-in for the Kingdee Cosmic platform: the settings of an image system (a row of imgsys_config).
package kd.bos.image.pojo;

public class ImageSysInfo {
    private String number;
    private String imageUrl;
    private String clientId;
    private String clientSecret;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
