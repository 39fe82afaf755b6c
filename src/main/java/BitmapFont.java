import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
  /**	CRC32 LOOKUP TABLE.	*/
  private static long[] crcTable = new long[ 256 ];

  /**	value passed to the menu refresh when the scroll state changes	*/
  public static int scrollItem = 0;

  /** horizontal inset of the scroll arrows	*/
  private static int arrowInset = 5;

  /**	current scroll offset for ">" and "<" symbols	*/
  private static int scrollOffset = 0;

  /**	time to stop animation for ">" and "<" symbols	*/
  private static int scrollDeadline = 0;

  /** image height; extra space between chars for glyph fonts; string count for text files	*/
  public int lineHeight;

  /** image width (cell width)	*/
  public int cellWidth;

  /**	offset of palette chunk (baseline offset for glyph fonts)	*/
  private int paletteOffset;

  /**	color count in the palette chunk (range count for glyph fonts)	*/
  private int paletteSize;

  /**	transform to draw with (0 by default)	*/
  private int transform;

  /**	frame which is loaded in atlas	*/
  private int frameIndex;

  /**	number of palettes (frames)	*/
  private int frameCount;

  /**	offset of image data chunk	*/
  private int imageDataOffset;


  /**	current image	*/
  private Image atlas;

  /**	[subfont][frame]	*/
  private Image[][] frames;

  /** raw PNG data (glyph heights for glyph fonts)	*/
  private byte[] rawData;

  /** palette data (glyph advance widths for glyph fonts)	*/
  private byte[] glyphAdvances;

  /** per glyph top offsets	*/
  private byte[] glyphTop;

  /** x coordinates for glyph in atlas	 */
  private short[] atlasX;

  /**	y coordinates for glyph in atlas	 */
  private short[] atlasY;

  /**	char range array	*/
  private char[] charRangeStarts;

  /**	length of each char range	*/
  private int[] charRangeLengths;

  /**	index of first char in a range	*/
  private int[] charRangeIndex;

  /**	text strings	*/
  private String[] strings;

  /**	image holding the glyphs of this font	*/
  private BitmapFont glyphImage;


  /** static constructor - to init CRC table	*/
  static
  {
    // PNG file signature
    byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

    // build the crc table
    for ( int i = 0; i < 256; ++i )
    {
      // Reflected CRC-32 table (polynomial 0xedb88320), the checksum PNG chunks carry; recolor
      // needs it to re-sign the PLTE chunk.
      long checksum = i;

      for ( int j = 0; j < 8; ++j )
        checksum = ( checksum & 0x00000001 ) != 0x00000001 ? checksum >> 1 : 0xedb88320L ^ checksum >> 1;

      crcTable[ i ] = checksum;
    }
  }


  //////////////////////////////////////////////////////////////////////////////


  /** stop scroll animation once its time is over	*/
  public static void stopScroll()
  {
    // Once the deadline passes, the offset resets and the deadline moves to Integer.MAX_VALUE, so
    // later calls do nothing until startScroll sets a new one.
    if ( ( int ) GameScreen.instance.elapsedTime >= scrollDeadline )
    {
      scrollOffset = 0;
      scrollDeadline = Integer.MAX_VALUE;
      GameScreen.menu.refreshField( scrollItem );
    }
  }


  /** start scroll animation
   *  @param iDir - scroll animation direction:
   *              true - positive offset
   *              false - negative offset */
  public static void startScroll( boolean iDir )
  {
    scrollOffset = ( iDir ) ? 3 : -3;
    // The arrows stay shifted by 3 pixels for 200 units of elapsedTime.
    scrollDeadline = ( int ) GameScreen.instance.elapsedTime + 200;
    GameScreen.menu.refreshField( scrollItem );
  }


  /** draws the "<" and ">" scroll arrows
   * @param i - first index
   * @param iCount - number of items
   * @param iHightLight - highlighted index
   * @param iY - y coordinate of the arrows
   * @param iInset - horizontal inset of the arrows */
  public static void drawScrollArrows( Graphics g, final int i, final int iCount, final int iHightLight, final int iY, final int iInset )
  {
    arrowInset = iInset;

    // An expired offset is dropped here too, so arrows never stay shifted after the deadline.
    if ( ( int ) GameScreen.instance.elapsedTime >= scrollDeadline )
      scrollOffset = 0;

    // the arrow image: left half "<", right half ">"
    final BitmapFont lb = GameScreen.instance.getImage( 8 );
    // Image font 8 holds "<" in its left half and ">" in its right half, so each arrow is half the
    // cell wide.
    final int w = lb.cellWidth / 2;

    // draw scroll arrows
    if ( i < iHightLight )
      lb.drawClippedAligned( g, arrowInset + Math.min( 0, scrollOffset ), iY, 0, 0, w, lb.lineHeight, Graphics.LEFT | Graphics.VCENTER );

    // The right arrow shows only while the highlighted index is not the last item; the left one
    // moves only for a negative offset and the right one only for a positive one.
    if ( iCount - 1 > iHightLight )
      lb.drawClippedAligned( g, PackCanvas.screenWidth - arrowInset + Math.max( 0, scrollOffset ), iY, w, 0, w, lb.lineHeight, Graphics.RIGHT | Graphics.VCENTER );
  }


  /**	reads palette data: palette count, colors per palette, then rgb triples
   * 	@param is - input stream to read from */
  public static byte[] readFontData( InputStream is ) throws IOException
  {
    final int cellWidth = is.read();
    final int lineHeight = is.read();

    // The first two bytes are palette count and colors per palette, kept in the result because
    // recolor reads them there and takes palettes from offset 2; 3 palettes of 16 colors give
    // 3*16*3+2 = 146 bytes.
    final byte[] dataArray = new byte[ cellWidth * lineHeight * 3 + 2 ];
    dataArray[ 0 ] = ( byte ) cellWidth;
    dataArray[ 1 ] = ( byte ) lineHeight;

    new DataInputStream( is ).readFully( dataArray, 2, dataArray.length - 2 );

    return dataArray;
  }


  /**	loads a PNG image from the stream; unless lImage is set,
   * 	one image per palette is built and the raw data is dropped	*/
  public BitmapFont( InputStream is, int dataLength, int cc, byte[] palettes, boolean lImage )
  {
    // read data chunk into byte array
    try
    {
      rawData = new byte[ dataLength ];

      new DataInputStream( is ).readFully( rawData );

      // width and height from the IHDR chunk
      cellWidth = readInt( rawData, 16 );
      // Both offsets assume IHDR is the first chunk: 8 signature bytes plus 4 length and 4 type
      // bytes put the width at 16 and the height at 20.
      lineHeight = readInt( rawData, 20 );

      paletteOffset = imageDataOffset = -1;

      // skip PNG signature
      int pos = 8;

      // Each chunk is 4 length bytes, 4 type bytes, the body, then a 4-byte CRC; the scan stops at
      // the first chunk after both PLTE and IDAT are found.
      while ( pos < dataLength )
      {
        // helper var - chunk body length
        int count = readInt( rawData, pos );
        // chunk type
        int chunkType = readInt( rawData, pos + 4 );

        pos += 4 + 4;

        // Only the first PLTE is recorded; paletteOffset points at its body, so its type bytes
        // start at paletteOffset - 4.
        if ( -1 == paletteOffset && ( 0x504C5445 /* PLTE */ == chunkType ) )
        {
          // extract palette (from PNG) info
          paletteSize = count / 3;

          paletteOffset = pos;
        }
        else if ( -1 == imageDataOffset && ( 0x49444154 /* IDAT */ == chunkType ) )
        {
          imageDataOffset = pos;
        }
        else if ( -1 != imageDataOffset && -1 != paletteOffset )
          break;

        pos += count + 4; // body + crc
      }

      ///////////////////////////////////////////////////////////////////////
      frameCount = 1;

      // Byte 0 of the palette data is the palette count, masked so counts above 127 stay positive;
      // without palettes there is one frame and recolor does nothing.
      if ( null != palettes )
        frameCount = palettes[ 0 ] & 0x000000FF;

      // In image mode this field holds the palette data that recolor reads.
      glyphAdvances = palettes;

      // Without lImage, one Image per palette is built up front and the raw bytes are dropped;
      // with lImage, rawData and the palettes are kept so setFrame recolors and rebuilds a single
      // Image on demand.
      if ( !lImage )
      {
        transform = 0;
        frameIndex = 0;

        // Only frames[0] is filled; setFrame reads frames[0][index].
        frames = new Image[ 4 ][];

        for ( int w = 0; w < 4; ++w )
          if ( 0 == w )
          {
            frames[ 0 ] = new Image[ frameCount ];
            transform = 0;

            for ( int f = 0; f < frameCount; ++f )
            {
              // Recoloring goes from the palette currently in rawData to the next one, so
              // frameIndex must be updated after each step.
              recolor( frameIndex, f );

              frameIndex = f;

              frames[ 0 ][ f ] = Image.createImage( rawData, 0, rawData.length );
            }
          }
          else
            frames[ w ] = null;

        // With these null, recolor returns early and setFrame takes prebuilt frames.
        rawData = null;
        glyphAdvances = null;
        System.gc();

        atlas = frames[ 0 ][ 0 ];
      }
      else
      {
        atlas = Image.createImage( rawData, 0, rawData.length );
        System.gc();
      }

      ///////////////////////////////////////////////////////////////////////////////
      transform = 0;
      frameIndex = 0;
    }
    catch ( Throwable e )
    {
      // Lets a checked IOException leave the constructor without declaring it.
      throw rethrow( e );
    }
  }


  /**	loads a PNG image without palettes
   * 	@param is - input stream to read from
   * 	@param dataLength - byte count of the image data */
  public BitmapFont( InputStream is, int dataLength )
  {
    this( is, dataLength, 0, null, false );
  }


  /**	convert byte array to 4 byte integer
   * 	@param array - array to get int from
   * 	@param offset - int offset in the array */
  private static int readInt( byte[] array, int offset )
  {
    return ( ( array[ offset ] & 0x000000FF ) << 24 )
         | ( ( array[ offset + 1 ] & 0x000000FF ) << 16 )
         | ( ( array[ offset + 2 ] & 0x000000FF ) << 8 )
         | ( array[ offset + 3 ] & 0x000000FF );
  }


  /**	builds a glyph font from the stream
   *  @param palettes - palette data for the glyph image
   *  @param is - input stream to read from */
  public BitmapFont( InputStream is, byte[] palettes ) throws IOException
  {
    // skip four header bytes
    is.read();
    // After four skipped bytes come the glyph height (cellWidth), the baseline offset and a signed
    // spacing byte, so 0xFF gives -1 pixel between glyphs.
    is.read();
    is.read();
    is.read();

    // cell width
    cellWidth = is.read();

    // baseline offset
    paletteOffset = is.read();

    // space between chars
    lineHeight = ( byte ) is.read();

    // bank # i: height, glyph count
    int[] hBarSizes = new int[ is.read() ];
    int[] vBarSizes = new int[ hBarSizes.length ];

    for ( int i = 0; i < hBarSizes.length; ++i )
    {
      hBarSizes[ i ] = is.read();
      vBarSizes[ i ] = is.read();
    }

    /**	glyph images	*/
    // number of chars in this font
    int arrayLength = is.read() | ( is.read() << 8 );

    // Glyphs are packed in banks (rows): each bank has its own height and glyph count, x grows by
    // advance inside a bank and y by bank height.
    int barIndex = 0;
    int barCurIndex = 0;
    int barPosX = 0;
    int barPosY = 0;

    glyphAdvances = new byte[ arrayLength ];
    rawData = new byte[ arrayLength ];
    glyphTop = new byte[ arrayLength ];
    atlasX = new short[ arrayLength ];
    atlasY = new short[ arrayLength ];

    int barHeight = hBarSizes[ barIndex ];

    // loop through chars/glyphs
    for ( int n, i = 0; i < arrayLength; ++i )
    {
      // read width of current char
      n = glyphAdvances[ i ] = ( byte ) is.read();

      // read top of current char
      glyphTop[ i ] = ( byte ) is.read();

      // set current pixel height to current bank height
      rawData[ i ] = ( byte ) ( barHeight );
      // set current y-coordinate to current bank y offset
      atlasY[ i ] = ( short ) barPosY;

      // set current x-coordinate to accumulated bank x offset
      atlasX[ i ] = ( short ) ( barPosX );
      // Banks (10 high, 3 glyphs) then (12, 2): glyph 3 sits at x 0, y 10.
      barPosX += n;

      ++barCurIndex;

      // check for bank end
      if ( barCurIndex >= vBarSizes[ barIndex ] )
      {
        barIndex++;
        barCurIndex = barPosX = 0;
        barPosY += barHeight;

        // Guards reading past the last bank after the final glyph.
        if ( barIndex < vBarSizes.length )
          barHeight = hBarSizes[ barIndex ];
      }

    }// end for

    /** sub-range map	*/
    // number of ranges
    paletteSize = is.read() | ( is.read() << 8 );

    // Ranges must be sorted ascending and not overlap for findCharIndex's binary search.
    charRangeStarts = new char[ paletteSize ];
    charRangeLengths = new int[ paletteSize ];
    charRangeIndex = new int[ paletteSize ];

    int offset = 0;

    // loop through ranges
    for ( int i = 0; i < paletteSize; ++i )
    {
      // range char (unicode charset)
      charRangeStarts[ i ] = ( char ) ( is.read() | ( is.read() << 8 ) );
      // range length
      charRangeLengths[ i ] = is.read();
      // position of first char in a range
      charRangeIndex[ i ] = offset;
      // charRangeIndex is the running sum of lengths: a range of 95 followed by one of 64 makes
      // the second start at glyph 95.
      offset += charRangeLengths[ i ];
    }

    // read glyph image data length
    arrayLength = ( is.read() << 8 ) | is.read();
    // This length is read high byte first, unlike the counts above; the atlas is built as an image
    // font with all palette frames prebuilt.
    glyphImage = new BitmapFont( is, arrayLength, 0, palettes, false );
  }


  /**	create text from a text file stored as UTF
   *  @param is - input stream to read from
   *  @throws IOException */
  public BitmapFont( InputStream is ) throws IOException
  {
    DataInputStream dis = new DataInputStream( is );
    // string count
    lineHeight = dis.readShort();

    // array to store strings
    strings = new String[ lineHeight ];

    // Count is a big-endian signed short; each string is in DataInputStream's modified UTF format.
    for ( int i = 0; i < lineHeight; ++i )
      strings[ i ] = dis.readUTF();
  }


  /**	@param index - index of string required */
  public final String getString( int index )
  {
    return strings[ index ];
  }


  /**	call this method to get width
   * 	@param text - string to get screen width of
   * 	@return width of this string */
  public int measureWidth( final String text )
  {
    int resWidth = 0;

    // Widths 5, 6, 4 with spacing 1 give 5+6+4 + 2 spacings = 17; an empty string gives 0.
    for ( int i = text.length() - 1, charWidth = 0; 0 <= i; --i )
    {
      charWidth = getAdvance( text.charAt( i ) );

      // add width and space for each char
      resWidth += charWidth + lineHeight;
    }

    // subtract the space after the last char
    return 0 < text.length() ? resWidth - lineHeight : resWidth;
  }


  /**	get advance
   * 	@param text - char to get advance for */
  public int getAdvance( final char text )
  {
    return glyphAdvances[ findCharIndex( text ) ];
  }


  /**	binary search through the char ranges
   * 	@param ch - character
   *  @return index of char */
  private int findCharIndex( final char ch )
  {
    // A char outside every range, or an empty range table, maps to glyph 0.
    int c, lowIndex = 0, highIndex = paletteSize - 1;

    while ( lowIndex <= highIndex )
    {
      c = ( highIndex + lowIndex ) >> 1;
      // check if char ch is in range c
      if ( ch < charRangeStarts[ c ] )
        highIndex = c - 1;
      else if ( ch >= charRangeStarts[ c ] + charRangeLengths[ c ] )
        lowIndex = c + 1;
      else
        return ( charRangeIndex[ c ] + ch - charRangeStarts[ c ] );
    }

    // use the first glyph if there's no such char
    return 0;
  }


  /**	set palette frame
   * 	@param index - palette index */
  public void setFrame( int index )
  {
    // In image mode the atlas is rebuilt from rawData; otherwise the prebuilt frame is taken.
    if ( index != frameIndex || null == atlas )
      if ( null != rawData && null != glyphAdvances )
      {
        atlas = null;
        System.gc();

        // recolor maps from the palette rawData currently holds, which is why frameIndex is the
        // source.
        recolor( frameIndex, index );

        atlas = Image.createImage( rawData, 0, rawData.length );
      }
      else
        atlas = frames[ 0 ][ index ];

    frameIndex = index;
  }


  /** recolors the PNG palette from one palette to another and updates its crc
   *  @param src - source palette index
   *  @param dst - destination palette index */
  private void recolor( int src, int dst )
  {
    // preliminary return
    if ( src == dst || null == rawData || null == glyphAdvances )
      return;

    // colors per palette and distance between src & dst palettes
    int pix = paletteOffset;
    // Palette data layout: count at 0, colors per palette at 1, then palettes of h RGB triples
    // from offset 2.
    final int h = glyphAdvances[ 1 ];
    // For h = 4, src 0 and dst 2: src starts at 2 and dskip = 24.
    final int dskip = ( dst - src ) * h * 3;
    // start of src palette
    int i = 2 + src * h * 3;

    // Each PLTE color is replaced by the matching entry's counterpart in dst; colors not found in
    // src stay as they are.
    for ( int p = 0; p < paletteSize; ++p )
    {
      // get a color from the PLTE chunk
      final byte r = rawData[ pix ];
      final byte g = rawData[ pix + 1 ];
      final byte b = rawData[ pix + 2 ];

      // find this color in src palette
      for ( int q = h, k = i; 0 < q; --q, k += 3 )
        if ( glyphAdvances[ k ] == r && glyphAdvances[ k + 1 ] == g && glyphAdvances[ k + 2 ] == b )
        {
          // replace with the color from dst palette
          rawData[ pix ] = glyphAdvances[ k + dskip ];
          rawData[ pix + 1 ] = glyphAdvances[ k + dskip + 1 ];
          rawData[ pix + 2 ] = glyphAdvances[ k + dskip + 2 ];

          break;
        }

      pix += 3;
    }

    /**	calculate crc over chunk type and body	*/
    int cx = 0xFFFFFFFF;

    // The range runs from the 4 chunk type bytes through the body, ending at pix = paletteOffset +
    // 3 * paletteSize.
    for ( i = -4 + paletteOffset; i < -4 + paletteOffset + pix - paletteOffset + 4; ++i )
      cx = ( int ) ( crcTable[ ( cx ^ rawData[ i ] ) & 0xFF ] ^ ( cx >>> 8 ) );

    // put it in the image byte array
    cx = ~cx;
    // The CRC is written big-endian right after the body, which holds only while the PLTE length
    // is exactly 3 * paletteSize.
    rawData[ paletteOffset + 3 * paletteSize + 0 ] = ( byte ) ( ( cx >> 24 ) & 0xFF );
    rawData[ paletteOffset + 3 * paletteSize + 1 ] = ( byte ) ( ( cx >> 16 ) & 0xFF );
    rawData[ paletteOffset + 3 * paletteSize + 2 ] = ( byte ) ( ( cx >> 8 ) & 0xFF );
    rawData[ paletteOffset + 3 * paletteSize + 3 ] = ( byte ) ( cx & 0xFF );
  }


  /**	set frame of the glyph image
   * 	@param index - palette index	*/
  public void setSubFrame( int index )
  {
    glyphImage.setFrame( index );
  }


  /**	set transform
   * 	@param var - transform for the fonts */
  public void setTransform( int var )
  {
    if ( var != transform )
      transform = var;
  }


  /**	fills the rectangle with the whole image as a tile
   * 	@param g - Graphics object to draw on
   * 	@param x - left x of the rectangle
   * 	@param y - top y of the rectangle
   * 	@param w - width of the rectangle
   * 	@param h - height of the rectangle */
  public void drawTiledArea( Graphics g, int x, int y, int w, int h )
  {
    // get clip
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    final int right = x + w;
    final int bottom = y + h;

    final int cellWidth = this.cellWidth;
    final int lineHeight = this.lineHeight;

    g.clipRect( x, y, w, h );

    // Tiles wholly outside the saved clip are skipped; clipRect cuts the last row and column to
    // the rectangle.
    for ( int cy = y; cy < bottom && cy <= clipY + clipH; cy += lineHeight )
      if ( cy + lineHeight >= clipY )
        for ( int cx = x; cx < right && cx <= clipX + clipW; cx += cellWidth )
          if ( cx + cellWidth >= clipX )
            g.drawRegion( atlas, 0, 0, cellWidth, lineHeight, getDrawTransform(), cx, cy, 0 );

    // Restores the caller's clip narrowed by clipRect.
    g.setClip( clipX, clipY, clipW, clipH );
  }


  /**	fills the rectangle with a region of the image as a tile
   * 	@param g - Graphics object to draw on
   * 	@param x - left x of the rectangle
   * 	@param y - top y of the rectangle
   * 	@param w - width of the rectangle
   * 	@param h - height of the rectangle
   * 	@param rx - left x of the tile
   * 	@param ry - top y of the tile
   * 	@param rw - width of the tile
   * 	@param rh - height of the tile */
  public void drawTiled( Graphics g, int x, int y, int w, int h, int rx, int ry, int rw, int rh )
  {
    // get clip
    int clipX = g.getClipX();
    final int bottom = y + h;
    int clipY = g.getClipY();
    final int right = x + w;
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    g.clipRect( x, y, w, h );

    for ( int cy = y; cy < bottom && cy <= clipY + clipH; cy += rh )
      if ( cy + rh >= clipY )
        for ( int cx = x; cx < right && cx <= clipX + clipW; cx += rw )
          if ( cx + rw >= clipX )
            g.drawRegion( atlas, rx, ry, rw, rh, getDrawTransform(), cx, cy, 0 );

    g.setClip( clipX, clipY, clipW, clipH );
  }


  /**	this method draws clipped image in TOP_LEFT anchor
   * 	to draw clipped aligned image use `drawClippedAligned` method
   * 	@param g - Graphics object to draw on
   *  @param x - destination x
   * 	@param y - destination y
   * 	@param clX - left-x image
   * 	@param clY - top-y image
   * 	@param w - clip width
   * 	@param h - clip height */
  public void drawClipped( Graphics g, int x, int y, int clX, int clY, int w, int h )
  {
    drawClippedAligned( g, x, y, clX, clY, w, h, 0 );
  }


  /**	this method draws clipped image in due anchor
   * 	@param g - Graphics object to draw on
   *  @param x - destination x
   * 	@param y - destination y
   * 	@param iX - left-x image
   * 	@param iY - top-y image
   * 	@param iWidth - clip width
   * 	@param iHeight - clip height
   * 	@param iAnchor - aligning anchor	*/
  public void drawClippedAligned( Graphics g, int x, int y, final int iX, final int iY, final int iWidth, final int iHeight, final int iAnchor )
  {
    // aligning
    if ( 0 != iAnchor )
    {
      // analyze horizontal anchor
      if ( 0 == ( iAnchor & Graphics.RIGHT ) )
      {
        if ( 0 != ( iAnchor & Graphics.HCENTER ) )
          x -= iWidth >> 1;
      }
      else
        x -= iWidth;

      // analyze vertical anchor
      if ( 0 == ( iAnchor & Graphics.BOTTOM ) )
      {
        if ( 0 != ( iAnchor & Graphics.VCENTER ) )
          y -= iHeight >> 1;
      }
      else
        y -= iHeight;
    }

    // get clip
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    g.clipRect( x, y, iWidth, iHeight );

    // The whole image is drawn shifted by (iX, iY), so only that region lands inside the clip set
    // above.
    g.drawRegion( atlas, 0, 0, cellWidth, lineHeight, getDrawTransform(), x - iX, y - iY, 0 );

    g.setClip( clipX, clipY, clipWidth, clipHeight );
  }


  /** draw the whole image in due anchor	*/
  public void drawAnchored( Graphics g, int x, int y, int anchor )
  {
    // horizontal alignment
    if ( 0 == ( anchor & Graphics.RIGHT ) )
    {
      if ( 0 != ( anchor & Graphics.HCENTER ) )
        x -= cellWidth >> 1;
    }
    else
      x -= cellWidth;

    // vertical alignment
    if ( 0 == ( anchor & Graphics.BOTTOM ) )
    {
      if ( 0 != ( anchor & Graphics.VCENTER ) )
        y -= lineHeight >> 1;
    }
    else
      y -= lineHeight;

    g.drawRegion( atlas, 0, 0, cellWidth, lineHeight, getDrawTransform(), x, y, 0 );
  }


  /** draw the whole image with its top-left corner at x, y	*/
  public void drawAt( Graphics g, int x, int y )
  {
    g.drawRegion( atlas, 0, 0, cellWidth, lineHeight, getDrawTransform(), x, y, 0 );
  }


  /**
   * Draw simple line of text from its top-left corner.<p> <b>Use instead</b> of `drawTextAligned` where {@code anchor == TOP | LEFT}.<p>
   */
  public void drawText( final Graphics g, String text, int x, int y )
  {
    int index, sy, charWidth, charHeight;

    // get clip
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    // global font offset
    int baseY = y - paletteOffset;

    // cellWidth serves as the glyph height here; nothing is drawn when the line is wholly above or
    // below the clip.
    if ( baseY <= clipY + clipH && baseY + cellWidth >= clipY )
    {
      for ( int i = 0, length = text.length();
            i < length && x <= clipX + clipW;
            x += charWidth + lineHeight, ++i )
      {
        index = findCharIndex( text.charAt( i ) );

        sy = baseY + glyphTop[ index ];

        charWidth = glyphAdvances[ index ];
        charHeight = rawData[ index ];

        // skip chars left of the print clip
        if ( x + charWidth > clipX )
        {
          // clipping top y
          int dy = clipY <= sy
                 ? sy
                 : clipY;

          // clipping height
          int gh = ( clipY + clipH ) <= ( sy + charHeight )
                 ? ( clipY + clipH ) - dy
                 : ( sy + charHeight ) - dy;

          // clipping left x
          int dx = clipX <= x
                 ? x
                 : clipX;

          // clipping width
          int gw = ( clipX + clipW ) > ( x + charWidth )
                 ? ( x + charWidth ) - dx
                 : ( clipX + clipW ) - dx;

          // The clip becomes the glyph box intersected with the saved clip, so the whole atlas can
          // be drawn offset and only this glyph shows.
          if ( 0 < gh && 0 < gw )
          {
            // single letter draw
            g.setClip( dx, dy, gw, gh );
            // Shifting by the glyph's atlas position puts it at x, sy.
            glyphImage.drawAt( g, x - atlasX[ index ], sy - atlasY[ index ] );
          }
        }
      }

      // The caller's clip is restored only on this path, the only one that changes it.
      g.setClip( clipX, clipY, clipW, clipH );
    }
  }


  /**	Split text into lines fitting the width
   *  @param text - string to split ('\n' is acceptable)
   *  @param w - width bound
   *  @return array of strings, that will be drawn */
  public String[] wrapText( final String text, final int w )
  {
    // get a string length to wrap
    final int length = text.length();

    // lineStart/lineEnd - bounds of the current line, end - start of the next line
    // cur - width of the current word, out - width of the line before it
    int lineStart = 0, lineEnd = 0, end = 0, cur = 0, out = 0, boundCount = 0;
    char ch;

    // Holds start/end pairs, so at most 200 lines.
    short[] lineWraps = new short[ 400 ];

    int pos = 0;

    while ( pos < length )
    {
      ch = text.charAt( pos++ );

      // cur is the width of the current word, out the width of the line before it.
      if ( ' ' != ch && '\n' != ch )
        cur += getAdvance( ch ) + lineHeight;
      else
      {
        // word finished: add its width to the line
        out += cur;
        cur = 0;
        lineEnd = pos - 1;

        if ( ' ' == ch )
        {
          // The break point is before the space; the space's width is carried into the next word.
          end = pos - 1;
          // width of the space
          cur = getAdvance( ch ) + lineHeight;
        }
        else
          end = pos;
      }

      // check length overflow
      if ( out + cur <= w && '\n' != ch )
        continue;

      // A line is emitted when the next word would pass w or at a newline, which end skips.
      lineWraps[ boundCount++ ] = ( short ) lineStart;
      lineWraps[ boundCount++ ] = ( short ) lineEnd;

      // skip spaces at the start of the next line
      while ( end < text.length() && text.charAt( end ) == ' ' )
      {
        // Leading spaces of the next line are dropped from both the text and cur.
        end++;
        cur -= getAdvance( ' ' );
      }

      lineStart = end;
      out = 0;
      lineEnd = end;
    }

    // Text left after the last break becomes the final line.
    if ( 0 != cur )
    {
      // add the tail
      lineWraps[ boundCount++ ] = ( short ) lineStart;
      lineWraps[ boundCount++ ] = ( short ) length;
    }

    int count = boundCount / 2;
    String[] output = new String[ count ];

    for ( int k = 0; k < count; ++k )
      output[ k ] = text.substring( lineWraps[ k << 1 ], lineWraps[ 1 + ( k << 1 ) ] );

    return output;
  }


  /** draw a line of text in due anchor	*/
  public void drawTextAligned( Graphics g, String text, int x, int y, int anchor )
  {
    int w = measureWidth( text );

    // horizontal alignment
    if ( 0 == ( anchor & Graphics.RIGHT ) )
    {
      if ( 0 != ( anchor & Graphics.HCENTER ) )
        x -= w >> 1;
    }
    else
      x -= w;

    // vertical alignment
    if ( 0 == ( anchor & Graphics.BOTTOM ) )
    {
      if ( 0 != ( anchor & Graphics.VCENTER ) )
        y -= cellWidth >> 1;
    }
    else
      y -= cellWidth;

    drawText( g, text, x, y );
  }


  /**	get image transform for drawing
   * 	(2 - mirror, 1 - mirror rotated by 180, 3 - rotated by 180)
   * 	@return - valid transform for drawRegion	*/
  private int getDrawTransform()
  {
    // Transform 1 draws mirrored, 2 mirrored and rotated by 180, 3 rotated by 180; any other value
    // draws untransformed.
    if ( 0 != transform )
    {
      if ( 1 == transform )
        return Sprite.TRANS_MIRROR;
      else if ( 2 == transform )
        return Sprite.TRANS_MIRROR_ROT180;
      else if ( 3 == transform )
        return Sprite.TRANS_ROT180;
    }

    return Sprite.TRANS_NONE;
  }


  /**	rethrows any throwable without declaring it	*/
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
  {
    // T is erased, so a checked exception passes through undeclared; the return type lets callers
    // write "throw rethrow(e)".
    throw ( T ) thrown;
  }
}
