/*
 * Holds two encoded images read from a stream, each stored as a name, an int key and a
 * length-prefixed byte array, and decodes each one on first request. getImage and getAltImage
 * build a path under /images/man/ and pass it with the key and bytes to the shared dataStore. They
 * then cache the resulting Image, so later calls skip decoding.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageAsset
{
  private String imageName;
  private int imageKey;
  private byte[] imageData;
  private String altName;
  private int altKey;
  private byte[] altData;
  private Image image;
  public Image altImage;

  public ImageAsset(DataInputStream in)
  {
    try {
      this.imageName = in.readUTF();
      this.imageKey = in.readInt();
      this.imageData = new byte[in.readInt()];
      in.readFully(this.imageData);
      this.altName = in.readUTF();
      this.altKey = in.readInt();
      this.altData = new byte[in.readInt()];
      in.readFully(this.altData);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final Image getImage()
  {
    if (this.image == null) {
      core.MainCanvas.instance.dataStore.load(new StringBuffer().append("/images/man/").append(this.imageName).toString(), this.imageKey, this.imageData);
      // toImage reads what the preceding load placed in the shared dataStore, so the two calls
      // must stay paired.
      this.image = core.MainCanvas.instance.dataStore.toImage();
    }

    return this.image;
  }

  public final Image getAltImage()
  {
    if (this.altImage == null) {
      core.MainCanvas.instance.dataStore.load(new StringBuffer().append("/images/man/").append(this.altName).toString(), this.altKey, this.altData);
      this.altImage = core.MainCanvas.instance.dataStore.toImage();
    }

    return this.altImage;
  }
}
