/*
 * Keeps an image both as a decoded BufferedImage and as its encoded GIF, JPEG or PNG bytes, and
 * streams the encodedImage field through the GStreamable special-field hooks, rebuilding the image
 * from those bytes when read. setImage encodes first and only then replaces the type, quality and
 * image. ImageDialog edits an instance on a working copy: init copies type and quality, inbound
 * shows the current image, the buttons paste, load, copy, save or delete, and outbound validates
 * and writes back through setImage. The decoded image is also painted as a Swing Icon.
 */
package com.valmedex.util;

import com.valmedex.pub.Tools;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class PastableOrLoadableImage implements GStreamable.Auto.HasSpecial, Icon
{
	
	public static interface ImageType
	{
		public static final int IMAGE_TYPE_GIF=0;
		public static final int IMAGE_TYPE_JPG=1;
		public static final int IMAGE_TYPE_PNG=2;
		
		
		/**
		 * The two arrays are parallel, so index i of one matches index i of the other, and
		 * setImage passes both to Tools.intToString to get the format name for ImageIO.write.
		 * Reordering one without the other changes which format a type is written in.
		 */
		public static final int[] IMAGE_TYPE_intAr={IMAGE_TYPE_GIF, IMAGE_TYPE_JPG, IMAGE_TYPE_PNG};
		public static final String[] IMAGE_TYPE_stringAr={"gif", "jpg", "png"};
	}
  
  
  
  /** GStreamable marked as special */
  protected byte[] encodedImage; 
  /**
   * Stays PNG until setImage or readSpecialField assigns another type.
   */
  protected int imageType = ImageType.IMAGE_TYPE_PNG;

  /** If jpegEncoded, store also the quality used to encode */
  protected int quality;
  
  public int getImageType()
  {
    return imageType;
  }
  
  public boolean getJPegEncoded()
    { return imageType==ImageType.IMAGE_TYPE_JPG; }  

  public int getQuality()
  {
    return quality;
  }
  
  public int getEncodedByteSize()
  {
    // Returns 0 before anything has been encoded or read.
    return encodedImage!=null ? encodedImage.length : 0;
  }
  
  public int getImageWidth()
  {
    return (image!=null) ? image.getWidth() : 0;
  }   

  public int getImageHeight()
  {
    return (image!=null) ? image.getHeight() : 0;
  }

  /**
   * Marked transient; readSpecialField rebuilds it from encodedImage, and setImage sets it
   * together with the bytes.
   */
  private transient BufferedImage image;   
  
  public BufferedImage getImage()
    { return image; }
  

  /**
   * Maps true to JPEG and false to PNG, never to GIF.
   */
  public void setImage(BufferedImage image, boolean jpegEncoded, int quality) throws FormatException
    { setImage(image, (jpegEncoded) ? ImageType.IMAGE_TYPE_JPG : ImageType.IMAGE_TYPE_PNG, quality); }
  

    
  /**
   * Encodes into an in-memory buffer, JPEG through Utility.Images.encodeAsJpeg with the given
   * quality and other types through ImageIO.write. A false result from ImageIO.write, meaning no
   * writer for that format, becomes an IOException. Any exception is wrapped in a FormatException.
   * Since the fields are assigned only after encoding succeeds, a failure leaves the previous
   * bytes, type, quality and image in place. Quality is stored even when the type is not JPEG.
   */
  public void setImage(BufferedImage image, int imageType, int quality) throws FormatException
  {
    try {
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      if (imageType==ImageType.IMAGE_TYPE_JPG)
        Utility.Images.encodeAsJpeg(image, quality, baos);
      else
        if (!ImageIO.write(image, Tools.intToString(imageType, ImageType.IMAGE_TYPE_intAr, ImageType.IMAGE_TYPE_stringAr), baos))
          throw new IOException("formato immagine non supportato");
      baos.close();
      
      encodedImage=baos.toByteArray();
      
      this.imageType=imageType;
      this.quality=quality;
      
      this.image=image;
    }
    catch (Exception e) {
      throw new FormatException("Errore nella codifica dell'immagine: "+e.getMessage());
    }
  }

  /**
   * Returns true for a field it consumed and false so the caller handles any other name. The bytes
   * are decoded via ImageIcon and converted to a BufferedImage; a null result is rejected as an
   * invalid format.
   */
  public boolean readSpecialField(ObjReader r, String fieldName, Object obj) throws GStreamException
  {
    if (fieldName.equals("encodedImage")) {
      encodedImage=r.getByteAr();
      Image iIcon=(new ImageIcon(encodedImage)).getImage();
      image=Utility.Images.getBufferedImage(iIcon);
      if (image==null)
        throw new GStreamException("Formato immagine non valido");
      return true;
    }
    else
    if (fieldName.equals("jpegEncoded")) {
      // Here a false flag maps to GIF, whereas setImage(image, boolean, quality) maps false to
      // PNG.
      imageType=r.getBooleanV() ? ImageType.IMAGE_TYPE_JPG : ImageType.IMAGE_TYPE_GIF; 
      return true;
    }
    else
      return false;
  }

  /**
   * Only encodedImage is written here; every other field name returns false.
   */
  public boolean writeSpecialField(ObjWriter w, String fieldName) throws GStreamException
  {
    if (fieldName.equals("encodedImage")) {
      w.write("encodedImage", encodedImage);
      return true;
    }
    else
      return false;
  }

    
  /**
   * Returns true when the dialog is confirmed and false when it is cancelled, and throws
   * ImageDeleted when the user chose to delete the image.
   */
  public boolean edit(Window owner, String title) throws ImageDeleted
    { return ImageDialog.editImage(this, owner, title); }
  
  public static class FormatException extends Exception
  {
   public FormatException(String msg)
      { super(msg); }
  }

  public static class ImageDeleted extends Exception
  {}
  
  
  /**
   * Works on its own image, imageType and quality; the edited PastableOrLoadableImage changes only
   * in outbound.
   */
  public static class ImageDialog extends AFDialog
  {  
    protected final PastableOrLoadableImage imagePrev;
    
    protected int imageType;
    protected int quality;
    
    private BufferedImage image;
    private final JLabel imageLabel = new JLabel();
    private JScrollPane imageScrollPane;
    
    /**
     * Set by actionDeleteImage and read by editImage after the dialog closes, to tell a deletion
     * apart from a plain cancel.
     */
    private boolean noImage;
    
    private ImageDialog(PastableOrLoadableImage imagePrev, Window owner, String title)
    {
     super(owner, title);
     this.imagePrev=imagePrev;
      
     init();
    }
    
    public static boolean editImage(PastableOrLoadableImage image, Window owner, String title)
      throws ImageDeleted
    {    
      // The owner must be a Dialog or a Frame; any other Window fails the Frame cast with a
      // ClassCastException.
      ImageDialog dialogo = (owner instanceof Dialog) ? new ImageDialog(image, (Dialog)owner, title)
                                                      : new ImageDialog(image, (Frame)owner, title);
        
      if (dialogo.buildShowAndOkPressed())
        return true;
      else
        if (dialogo.noImage)
          throw new ImageDeleted();
        else
          return false;
    }
    
    private void init()
    {
      imageType=imagePrev.getImageType();
      quality=imagePrev.getQuality(); 
      
      setFieldSource(this);
    }
    
    /**
     * The three codec radio buttons share the imageType group, so switching codec refreshes the
     * quality field.
     */
    protected void fieldChanged(String name)
    {
      if (name.equals("jpeg") || name.equals("gif") || name.equals("png"))
        updateEnabledDisable();
    }
    
    /**
     * Reads the system clipboard and refuses content without an image flavor. A HeadlessException
     * is rethrown as an Error, while I/O and flavor errors are logged and shown in a message box.
     */
    public void actionPasteImage()
    {      
      try {
        Clipboard clip=Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable tr=clip.getContents(this); 
        
        if (!tr.isDataFlavorSupported(DataFlavor.imageFlavor)) {
          errMessageBox("No image in clipboard", "Incolla immagine", this);
          return;
        }
        
        setImage(Utility.Images.getBufferedImage((Image)tr.getTransferData(DataFlavor.imageFlavor)));
      }
      catch (HeadlessException e) {
        e.getMessage();
        throw new Error(e.getMessage());
      }
      catch (IOException e) {
        AFLogger.genericExceptionLog(e);
        errMessageBox("IOException: "+e.getMessage(), "Incolla immagine", this);
      }
      catch (UnsupportedFlavorException e) {
        AFLogger.genericExceptionLog(e);
        errMessageBox("UnsupportedFlavorException: "+e.getMessage(), "Incolla immagine", this);
      }
    }
      
    public void actionCopyImage()
    {
      Utility.Images.copyToClipboard(image);
    }
  
    /**
     * Static, so it is shared by every dialog; it holds the parent folder of the last image file
     * chosen for loading.
     */
    public static File lastImageDir=null; 
    
    public void actionImageFile()
    {      
      JFileChooser fChooser=new Tools.Files.Chooser("imagefiles");
      fChooser.setFileFilter(new Tools.Files.Filter(".jpg;.jpeg;.gif;.png", "GIF/JPEG/PNG files"));
      
      if (fChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
        File imageFile=fChooser.getSelectedFile();
        lastImageDir=imageFile.getParentFile();
        Image iIcon=(new ImageIcon(imageFile.getAbsolutePath())).getImage();
        setImage(Utility.Images.getBufferedImage(iIcon));        
      }      
        
    }
    
    
    /**
     * An existing path that is not a regular file is rejected, and overwriting needs confirmation.
     * substring(1) drops the first character of the extension, so an extension ".PNG" gives the
     * format name "png". A writer for that format is checked before writing. The dialog's current
     * image is written as is, without the chosen codec or quality.
     */
    public void actionSaveFile()
    {
      JFileChooser fChooser=new Tools.Files.Chooser("imagefiles.save");
      fChooser.setFileFilter(new Tools.Files.Filter(".jpg;.jpeg;.gif;.png", "GIF/JPEG/PNG files"));

      if (fChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
        File imageFile=fChooser.getSelectedFile();
        try {
          if (imageFile.exists()) {
            if (!imageFile.isFile())
              throw new IOException("Invalid file: "+imageFile);
            if (!yesnoMessageBox("The file "+imageFile+" already exists.\nDo you want to overwrite it?", "File exists"))
              return;
          }

          String extension=Tools.Files.getFileExt(imageFile);
          if (Tools.isEmpty(extension))
            throw new IOException("No extesion given");
          
          String fileType = extension.substring(1).toLowerCase();

          if (!ImageIO.getImageWritersByFormatName(fileType).hasNext())
            throw new IOException("Invalid file type: "+fileType);

          if (!ImageIO.write(image, fileType, imageFile))
            throw new IOException("Invalid file type: "+fileType);
        }
        catch (IOException e) {
          errMessageBox(e.getMessage(), "Load image file");
        }          
      }
    
    }          
    
    /**
     * After confirmation, noImage is set and the dialog closes as cancelled, so editImage throws
     * ImageDeleted instead of returning false.
     */
    public void actionDeleteImage()
    {            
      if (!Utility.yesNoMessageBox("Confermi di voler eliminare l'immagine?", "Elimina immagine", this))
        return;
      
      noImage=true;
      cancelListener();
    }
    
    
    /**
     * Builds a 600x400 scroll pane around the image label, then the codec radio group with the
     * JPEG quality field, then a row of action buttons.
     */
    protected void compose()
    {
      newLine(0, 0);
        imageScrollPane=addScrollPane(600, 400, 0, false, 0, 0);
          addComponent("imageLabel", imageLabel);  
        endScrollPane();
      endLine();
      
      newLine();
    
        newColumn(Locales.string("Image codec##it=Codifica immagine:"));
          radioButton("gif", Locales.string("GIF##it=GIF (per disegni)"), "imageType");
          newLine();        
          radioButton("jpeg", Locales.string("JPEG##it=JPEG (per foto)"), "imageType");
          label(Locales.string("Quality:##it=Qualità:"), -1);
            textField("quality", 4).setToolTipText(Locales.string("<html>50 low quality<p>75 medium quality<p>85 high quality<p>100 full##it=<html>50 qualita' bassa<p>75 qualita' media<p>85 qualita' alta<p>100 qualita' massima"));                        
            label("(1...100)", -1);
          endLine();
          
          radioButton("png", Locales.string("PNG##it=PNG (generico)"), "imageType");
        endColumn();
      endLine();
      
      newLine();
    
        button("actionPasteImage", Locales.string("Paste##it=Incolla"), Locales.string("P##it=I").charAt(0));          
        hFiller();
        button("actionImageFile", Locales.string("Load file##it=Carica da file"), 70);
        hFiller();
        button("actionCopyImage", Locales.string("Copy##it=Copia"), 67);
        hFiller();        
        button("actionSaveFile", Locales.string("Save to file##it=Salva su file"), 83);
        hFiller();
        button("actionDeleteImage", Locales.string("Delete image##it=Elimina immagine"), 69);                                          
      endLine();
        
    }
    
    
    protected void mapVar() throws ValidationException
    {
      map("imageType");
      map("quality");
    }
    
    /**
     * Shows the image of the edited object and sets the quality field's state to match the
     * selected codec.
     */
    protected void inbound() throws ValidationException
    {
      super.inbound();
      setImage(imagePrev.getImage());      
      updateEnabledDisable();
    }
    /**
     * Requires an image. Non-JPEG types force quality to 85, while JPEG requires 1 to 100, so 0 or
     * 101 is rejected on the quality field. An encoding failure in setImage is turned into a
     * ValidationException.
     */
    protected void outbound() throws ValidationException
    {
      super.outbound();
      if (image==null)
        throw new ValidationException("Non e' stata fornita alcuna immagine");
      
      if (imageType!=ImageType.IMAGE_TYPE_JPG)
        quality=85;
      else 
        if (quality<=0 || quality>100)
          throw new ValidationException("La qualita' JPEG deve essere > 0 e <= 100", "quality");
      
      try {
        imagePrev.setImage(image, imageType, quality);
      }
      catch (FormatException e) {
        throw new ValidationException(e.getMessage());
      }      
    }

    /**
     * A null image keeps the previous icon on the label.
     */
    protected void setImage(BufferedImage image)
    {
      this.image=image;
      if (image!=null) {
        imageLabel.setIcon(new ImageIcon(image));
      }
    }    
    
    /**
     * A non-JPEG selection disables the field and sets it to "0". When JPEG is selected, text that
     * does not parse or lies outside 1 to 100 is reset to 85; for example, the "0" left by
     * choosing PNG becomes 85 when JPEG is chosen again.
     */
    protected void updateEnabledDisable()
    {
      boolean jpeg=getRadioButton("jpeg").isSelected();
      
      getTextField("quality").setEnabled(jpeg);
      if (!jpeg)
        getTextField("quality").setText("0");
      else try {
        int q=Integer.parseInt(getTextField("quality").getText());
        if (q<=0 || q >100)
          throw new NumberFormatException();
      }
      catch (NumberFormatException e) {
        getTextField("quality").setText("85");
      }                
    }
    
  } // class
  
  
  // Icon interface implementation ---------------------------------------------------------------
  public int getIconWidth() {
    // The Icon methods need image to have been set by setImage or readSpecialField; unlike
    // getImageWidth, they do not check for null.
    return image.getWidth();
  }

  public int getIconHeight() {
    return image.getHeight();
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Draws at the image's natural size with no image observer.
    g.drawImage(image, x, y, image.getWidth(), image.getHeight(), null);
  }
  // end Icon interface implementation -----------------------------------------------------------
  
} // end class
