/*
 * Decodes packed animation resources into short arrays of vector shapes and bitmap references,
 * plays them back frame by frame, and draws each frame onto a MIDP Graphics. decodeSprite expands
 * one resource into one sequence array. The constructor takes a set of sequences and counts every
 * cached image they draw. advance, setFrame and setSequence move the playback state that paint,
 * isVisible and findFrameRect then read. Bitmaps are built once per resource and variant by
 * cacheImage, which turns palette-indexed pixels into an in-memory PNG through encodePng, crc32
 * and adler32 and keeps it in a static slot table shared by every sprite. loadPalettes must fill
 * the palette table before any image is decoded, and release gives back the slots a sprite
 * counted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite
{
	/**
	 * One decoded array per sequence, as built by decodeSprite: bounding values at 0 to 3, the
	 * frame count at 4, an offset and duration pair per frame from index 5, then the frame bodies.
	 */
	private short[][] frames;
	/**
	 * frameOffset indexes the current frame's body in the current sequence array with the
	 * shared-frame bit cleared; elapsed is the time already spent in frameIndex, in the same units
	 * as the frame durations.
	 */
	public int lastX, lastY, xOrigin, yOrigin, lastSequence, lastFrame, frameOffset, currentSequence, frameIndex, elapsed, lastSpeed;
	/**
	 * advance sets finished when a non-looping sequence runs past its last frame, and setFrame
	 * clears it.
	 */
	public boolean looping, finished;
	// per-sprite game state kept by Board and BoardScreen
	public int x, y, timer, angle, direction, moveState, moveTime;
	
	/**
	 * Shared bitmap cache indexed by slot number; release can leave a slot null.
	 */
	private static Image[] images = new Image[ 0 ];	
	/**
	 * Parallel per-slot vectors: a reference count raised once per image command in each
	 * constructed sprite, the resource id held (-1 marks a free slot), and the variant key
	 * combining palette and scale.
	 */
	private static Vector imageUsers = new Vector(), imageKeys = new Vector(), imageVariants = new Vector();
	/**
	 * Built on the first crc32 call and reused by every later one.
	 */
	public static int[] crcTable;
	/**
	 * Incremented on each findFrameRect hit; its low three bits choose the scratch buffer.
	 */
	private static int rotationCursor;
	/**
	 * Filled by loadPalettes, one array per palette, each colour packed as red, green and blue in
	 * the top three bytes with 255 in the lowest.
	 */
	public static int[][] palettes;
	public static final boolean alwaysTrue = "null".equals( "null" );
	/**
	 * Eight four-int arrays handed out in turn by findFrameRect, so a result is overwritten after
	 * eight later hits.
	 */
	private static int[][] scratchBuffers = new int[ 8 ][ 4 ];

	/**
	 * Raises the user count of every image slot the sequences reference, so that release can tell
	 * when a slot is no longer needed. Null entries are skipped when counting, but sequence 0 must
	 * be present because setSequence reads it.
	 */
	public AnimatedSprite( short[][] adata, boolean loop )
	{
		// init sprite
		frames = adata;

		for( int i = frames.length; --i >= 0; )
		if( adata[ i ] != null )
		{
			adjustImageUsers( adata[ i ], 1 );
		}

		setSequence( 0, loop );
	}


	/**
	 * Creates a sprite with no sequences; release returns at once for it because frames is null.
	 */
	public AnimatedSprite(){}

	/**
	 * Entry 4 is the frame count; it is 1 for resources decoded without per-frame timing.
	 */
	public final int getSequenceLength()
	{
		return frames[ currentSequence ][ 4 ];
	}


	/**
	 * Reads a sprite resource and expands it into one sequence array. The first two bytes hold the
	 * array length in the low 14 bits; bit 14 marks per-frame timing and bit 15 marks single-byte
	 * coordinates instead of 16-bit big-endian ones. Each frame body holds a box count n, n
	 * five-short boxes (type, then four values), a command count, and the commands. An image
	 * command takes four shorts (type, x, y, packed slot), a shape takes seven, and a triangle
	 * takes nine.
	 */
	public static final short[] decodeSprite( int resource )
	{
		byte[] _sprite_rawData = GameResources.loadResource( resource );
		int _sprite_i = 0;
		int _sprite_cmd = 0;
		// The first byte is sign-extended, but the flag tests look only at bits 14 and 15 and the
		// mask clears them, so the short cast leaves a non-negative length.
		int _sprite_header = ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 );
		final boolean _sprite_seqOffsets = ( _sprite_header & 16384 ) == 16384;
		final boolean _sprite_byteCoords = ( _sprite_header & 32768 ) == 32768;
		short[] _sprite_ad = new short[ (short) ( _sprite_header & ( ~ ( 16384 | 32768 ) ) ) ];
		// Without timing data the sequence has exactly one frame.
		_sprite_ad[ 4 ] = 1;

		if( _sprite_seqOffsets )
        {
            _sprite_ad[ 4 ] = ( short ) _sprite_rawData[ _sprite_i++ ];
        }

		if( _sprite_byteCoords )
		{
			_sprite_ad[ 0 ]  = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
			_sprite_ad[ 1 ]  = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
			// In byte mode the first two bounding values are signed and the last two unsigned, so
			// sizes up to 255 fit.
			_sprite_ad[ 2 ]  = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );
			_sprite_ad[ 3 ]  = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );
		}
		else
		{
			_sprite_ad[ 0 ]  = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
			_sprite_ad[ 1 ]  = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
			_sprite_ad[ 2 ]  = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
			_sprite_ad[ 3 ]  = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
		}

		// Frame bodies start right after the two-short-per-frame table; with 3 frames that is
		// index 5 + 6 = 11.
		short _sprite_off = (short)( 5 + ( _sprite_ad[ 4 ] << 1 ) );

		for( int _sprite_frame = 0; _sprite_frame < _sprite_ad[ 4 ] ; ++_sprite_frame )
		{
			short _sprite_offset = _sprite_off;
			// Defaults for untimed resources are no reference frame and a duration of 32767, the
			// largest short.
			short _sprite_refFrame = -1, _sprite_speed = 32767;

			if( _sprite_seqOffsets )
			{
                _sprite_refFrame = (short)_sprite_rawData[ _sprite_i++ ];
				_sprite_speed = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
			}

			// A repeated frame reuses an earlier frame's body offset with bit 15 set. The earlier
			// frame's table entry is read here, so the referenced frame must come first. The flag
			// makes the short negative; adjustImageUsers skips such entries, and advance and
			// setFrame mask the bit off.
			if( _sprite_refFrame != -1 )
			{
				_sprite_offset = (short)( _sprite_ad[ 5 + (_sprite_refFrame << 1 )] | 32768 );
			}
			else
			{
				// The command count comes before the box count in the resource, but it is stored
				// after the boxes because paint and adjustImageUsers expect the box count first.
				short _sprite_cmdCount = (short)( _sprite_rawData[ _sprite_i++ ] & 255 );
				short _sprite_n = (short)( _sprite_rawData[ _sprite_i++ ] & 255 );
				_sprite_ad[ _sprite_off++ ] = _sprite_n;
				
				while( --_sprite_n >= 0 )
				{
					_sprite_ad[ _sprite_off++ ] = (short)( _sprite_rawData[ _sprite_i++ ] & 255 );
					
					if( _sprite_byteCoords )
					{
						_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );						
					}
					else
					{						
						_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
					}
				}
				
				_sprite_n = _sprite_cmdCount;
				_sprite_ad[ _sprite_off++ ] = _sprite_n;
				
				while( --_sprite_n >= 0 )
				{
					// The first command byte is read twice before advancing. Bits 0 to 2 give the
					// shape type, bits 3 to 5 give a value from 1 to 8 passed on as scale, and
					// bits 6 and 7 give two flip bits.
					_sprite_cmd = _sprite_rawData[ _sprite_i ];
					final short _sprite_type = (short)( _sprite_cmd & 7 );
					_sprite_ad[ _sprite_off++ ] = _sprite_type;
					_sprite_cmd >>= 3;
					
					int _sprite_len = ( _sprite_cmd & 7 ) + 1;
					_sprite_cmd = _sprite_rawData[ _sprite_i++ ];
					_sprite_cmd >>= 6;
					
					int _sprite_flags = _sprite_cmd & 3;
					
					if( _sprite_type == 0 )
					{
						// An image command reads a 4-byte resource id, a palette byte and its
						// position, and stores the packed slot and flip value returned by
						// cacheImage.
						int _sprite_ddat = ( _sprite_rawData[ _sprite_i++ ] << 24) | ( _sprite_rawData[ _sprite_i++ ]  << 16) | ( _sprite_rawData[ _sprite_i++ ] << 8) | ( _sprite_rawData[ _sprite_i++ ] & 255);
						short _sprite_palette = 0;
						if ( alwaysTrue )
						{
							_sprite_palette = (short)( _sprite_rawData[ _sprite_i++ ] & 255 );
						}

						if ( _sprite_byteCoords )
						{	
							_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
						}
						else
						{
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
						}
						_sprite_ad[ _sprite_off++ ] = (short)cacheImage( _sprite_ddat, _sprite_palette, _sprite_flags, _sprite_len );
					}
					else
					{
						// Other shapes keep the colour as a signed high byte plus a 16-bit low
						// part; paint joins the two into one RGB value.
						_sprite_ad[ _sprite_off++ ] = (short)( _sprite_rawData[ _sprite_i++ ] & 0x0000ffff );
						_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
						
						if( _sprite_byteCoords )
						{
							_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );

							// In byte mode triangle points and line ends are signed, while
							// rectangle and ellipse sizes are unsigned.
							if( _sprite_type == 5 )
							{
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
							}
							else if( _sprite_type == 3 )
							{
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] );
							}
							else
							{
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( _sprite_rawData[ _sprite_i++ ] & 255 );
							}
						}
						else
						{
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							
							if( _sprite_type == 5 )
							{
								_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
								_sprite_ad[ _sprite_off++ ] = ( short ) ( ( _sprite_rawData[ _sprite_i++ ] << 8 ) | ( _sprite_rawData[ _sprite_i++ ] & 255 ) );
							}
						}
					}
				}
			}

			// Written after the body is decoded, so that a later frame referring to this one finds
			// its offset.
			_sprite_ad[ 5 + ( _sprite_frame << 1 ) ] = _sprite_offset;
			_sprite_ad[ 6 + ( _sprite_frame << 1 ) ] = _sprite_speed;
		}
		return _sprite_ad;
	}


	/**
	 * Decodes each resource in order into its own sequence array; the result is what the
	 * constructor takes.
	 */
	public static final short[][] decodeSprites( final int[] spritesToDecode )
	{
		final short[][] allCharFrames = new short[ spritesToDecode.length ][];

		for( int i = 0; i < allCharFrames.length; ++i )
		{
			allCharFrames[ i ] = decodeSprite( spritesToDecode[ i ] );
		}

		return allCharFrames;
	}


	public final short[] getFrameData()
	{
		return frames[ currentSequence ];
	}


	public final int getFrameOffset()
	{
		return frameOffset;
	}


	/**
	 * Moves playback forward by delta time units, passing over as many frames as the time covers.
	 * With durations 100 and 50, elapsed 0 and delta 170, it reaches frame 1 with 70 left, then
	 * wraps to frame 0 with 20 left when looping. Durations must be positive for the loop to end.
	 */
	public final void advance( int delta )
	{
		final short[] imgData = frames[ currentSequence ];
		short speed = imgData[ 6 + ( frameIndex << 1 ) ];
		elapsed += delta;

		// handle frame skipping and caps
		while( elapsed >= speed ) // current frame has expired
		{
			elapsed -= speed;
			++frameIndex;

			if( frameIndex >= imgData[ 4 ] )
			{
				frameIndex = 0;
				// A non-looping sequence stays on its last frame, and any extra time is consumed
				// in steps of that frame's duration.
				if( !looping )
				{
					finished = true;
					frameIndex = imgData[ 4 ] - 1;
				}
			}
			speed = imgData[ 6 + ( frameIndex << 1 ) ];
		}
		// Clears the shared-frame bit so the offset points straight at the body.
		frameOffset = imgData[ 5 + ( frameIndex << 1 ) ] & 32767;
	}
	
	
	/**
	 * Draws the frame the sprite would show after delta more time, then restores frameIndex,
	 * frameOffset, elapsed and finished, so the playback state is left unchanged.
	 */
	public final void updateAndPaint( Graphics g, int tx, int ty, int delta )
	{
		int optFrameOffset = this.frameOffset;
		int optFrame = frameIndex;
		int optElapsed = elapsed;
		boolean optFinished = finished;
		advance( delta );
		paint( g, tx, ty );
		elapsed = optElapsed;
		finished = optFinished;
		frameIndex = optFrame;
		frameOffset = optFrameOffset;
	}

	
	/**
	 * Draws the current frame with entries 0 and 1 subtracted from tx and ty. The box list is
	 * skipped using its count times five, and each command is then read in the layout decodeSprite
	 * wrote.
	 */
	public final void paint( Graphics g, int tx, int ty )
	{
		final short[] adata = frames[ currentSequence ];

		tx -= adata[ 0 ];
		ty -= adata[ 1 ];
		int offset = this.frameOffset;
		// A body at 20 with 2 boxes puts the command count at 20 + 10 + 1 = 31 and the first
		// command at 32.
		offset += ( adata[ offset ] * 5 );
		++offset;
		int _paint_i = offset;
		int _paint_shapeCount = adata[ _paint_i++ ];
		
		//drawing frames
		for( _paint_i = offset + 1; --_paint_shapeCount >= 0; )
		{
			int _paint_type = adata[ _paint_i++ ];

			if( _paint_type == 0 )
			{
				final int _paint_cx = tx + adata[ _paint_i++ ];
				final int _paint_cy = ty + adata[ _paint_i++ ];
				final int _paint_imageData = adata[ _paint_i++ ];
				// The low 11 bits pick the cache slot, and the bits from 13 up carry the flips
				// that cacheImage packed in.
				final Image _paint_image = images[ _paint_imageData & 2047 ];
				final int _paint_flip = _paint_imageData >>> 13;

				if( _paint_flip == 0 )
				{
					g.drawImage( _paint_image, _paint_cx, _paint_cy, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					int _paint_trans = 0;

					// Bit 0 alone gives TRANS_MIRROR and bit 1 alone gives TRANS_MIRROR_ROT180, a
					// vertical flip. Both together OR to 3, which is TRANS_ROT180, a flip on both
					// axes.
					if( ( _paint_flip & 1 ) != 0 )
					{
						_paint_trans = Sprite.TRANS_MIRROR;
					}

					if( ( _paint_flip & 2 ) != 0 )
					{
						_paint_trans |= Sprite.TRANS_MIRROR_ROT180;
					}
					
					g.drawRegion( _paint_image, 0, 0, _paint_image.getWidth(), _paint_image.getHeight(), _paint_trans, _paint_cx, _paint_cy, Graphics.TOP | Graphics.LEFT );
				}
			}
						
			else
			{
				final int _paint_colour = adata[ _paint_i++ ];
				// setColor ignores the top byte, so the sign carried by the high part does not
				// reach the colour.
				g.setColor( ( adata[ _paint_i++ ] & 65535 ) | ( _paint_colour << 16 ) );
				final int _paint_cx = tx + adata[ _paint_i++ ];
				final int _paint_cy = ty + adata[ _paint_i++ ];

				if( _paint_type == 3 )
				{
					// Line ends are points offset by tx and ty, whereas rectangle values are
					// sizes.
					final int _paint_x2Line = adata[ _paint_i++ ] + tx;
					final int _paint_y2 = adata[ _paint_i++ ] + ty;
					g.drawLine( _paint_cx, _paint_cy, _paint_x2Line, _paint_y2 );
				}
				else if( _paint_type == 2 )
				{
					final int _paint_width = adata[ _paint_i++ ];
					final int _paint_height = adata[ _paint_i++ ];
					g.drawRect( _paint_cx, _paint_cy, _paint_width, _paint_height );
				}
				else if( _paint_type == 1 )
				{
					final int _paint_width = adata[ _paint_i++ ];
					final int _paint_height = adata[ _paint_i++ ];
					g.fillRect( _paint_cx, _paint_cy, _paint_width, _paint_height );
				}
				else if( _paint_type == 5 )
				{
					final int _paint_x2 = adata[ _paint_i++ ] + tx;
					final int _paint_y2 = adata[ _paint_i++ ] + ty;

					final int _paint_x3 = adata[ _paint_i++ ] + tx;
					final int _paint_y3 = adata[ _paint_i++ ] + ty;
					fillTriangle( g,_paint_cx, _paint_cy, _paint_x2, _paint_y2, _paint_x3, _paint_y3 );
				}
				else
				{
					// Every type not matched above is drawn as a filled ellipse, with its last two
					// values acting as half-width and half-height.
					final int _paint_width = adata[ _paint_i++ ];
					final int _paint_height = adata[ _paint_i++ ];
					fillEllipse( g, _paint_cx, _paint_cy, _paint_width, _paint_height );
				}
			}
		}
	}
	
	// fills the ellipse row by row from the top edge to the middle, mirroring each row below the centre
	public final static void fillEllipse( Graphics g, int xCenter, int yCenter, int width, int height ) 
	{
		// width and height act as radii. A row keeps the widest x for which x² times
		// (height/width)², scaled by 65536 through scaleSq, is at most height² minus y². With both
		// radii 4, scaleSq is 65536: the top row starts its search at x = 3 and stops at 0,
		// drawing one pixel, and the middle row stops at 4, drawing 9 pixels from xCenter - 5.
		// width must be nonzero.
		int heightSq = height * height;
		int scale = ( height << 8 ) / width;
		int scaleSq = scale * scale;

		for( int y = -height; y <= 0; y++ )
		{
			int limit = heightSq - ( y * y );

			// The search starts below width by an amount that grows with distance from the middle
			// row, and walks inward to the first column inside the ellipse.
			for( int x = width + ( ( y * ( scaleSq >> 3 ) ) >> 16 ); x >= 0; x-- )
			{
				if( ( ( x * x * scaleSq ) >> 16 ) <= limit )
				{
					g.fillRect( xCenter - x - 1, yCenter + y, ( x << 1 ) | 1, 1 ); 
					// At y = 0 both calls fill the same middle row.
					g.fillRect( xCenter - x - 1, yCenter - y - 0, ( x << 1 ) | 1, 1 ); 
					break;
				}
			}
		}
	} 

	/**
	 * Fills a triangle row by row between vertices sorted by y, tracking x along its edges in
	 * 16.16 fixed point and limiting rows to the clip. Coordinates must fit in 16 signed bits, or
	 * the shifts overflow.
	 */
	public final static void fillTriangle( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 )
	{

		// Three compare-and-swap steps leave y1 <= y2 <= y3.
		if( y1 > y3 )
		{
			int x, y;

			x = x1;
			x1 = x3;
			x3 = x;
			y = y1;
			y1 = y3;
			y3 = y;
		}
		
		if( y1 > y2 )
		{
			int x, y;

			x = x2;
			x2 = x1;
			x1 = x;
			y = y2;
			y2 = y1;
			y1 = y;
		}
		
		if( y2 > y3 )
		{
			int x, y;

			x = x2;
			x2 = x3;
			x3 = x;
			y = y2;
			y2 = y3;
			y3 = y;
		}

		// A triangle wholly left or right of the clip is dropped before any set-up.
		int minX = g.getClipX();

		if( x1 < minX && x2 < minX && x3 < minX )
		{
			return;
		}

		int maxX = minX + g.getClipWidth();

		if( x1 >= maxX && x2 >= maxX && x3 >= maxX )
		{
			return;
		}

		int topScreenEdge = g.getClipY();
		// skip triangles lying entirely above or below the clip
		if( ( y3 < topScreenEdge ) || ( y1 >= topScreenEdge + g.getClipHeight() ) )
		{
			return;
		}

		x1 <<= 16;
		x2 <<= 16;
		x3 <<= 16;
		// x1_2_inc steps along the long edge from vertex 1 to vertex 3, x1_3_inc along vertex 1 to
		// 2, and x2_3_inc along 2 to 3. Math.max stops a flat edge from dividing by zero.
		final int x1_2_inc = ( x3 - x1 ) / Math.max( y3 - y1, 1 );
		final int x1_3_inc = ( x2 - x1 ) / Math.max( y2 - y1, 1 );
		final int x2_3_inc = ( x3 - x2 ) / Math.max( y3 - y2, 1 );

		// Both halves stop at the bottom of the clip.
		final int limit1 = Math.min( y2, topScreenEdge + g.getClipHeight() );
		final int limit2 = Math.min( y3, topScreenEdge + g.getClipHeight() );
		int shapeX = x1;
		int shapeY = y1;

		// upper part lies entirely above the clip
		if( limit1 < topScreenEdge )
		{
			// Only the long edge has to be carried down to y2, because the short edge restarts
			// from x2 for the lower half.
			x1 += ( limit1 - shapeY ) * x1_2_inc;
			shapeY = limit1;
		}
		// skip rows above the clip
		else if( shapeY < topScreenEdge )
		{
			x1 += ( topScreenEdge - shapeY ) * x1_2_inc;
			shapeX += ( topScreenEdge - shapeY ) * x1_3_inc;
			shapeY = topScreenEdge;
		}
		
		// Both edges start at x1, so the one with the smaller step lies on the left below it. For
		// vertices (0,0), (10,10) and (0,20) the steps are 0 and 65536, so row 5 fills x 0 to 4.
		if( x1_2_inc <= x1_3_inc )
		{
			while( shapeY < limit1 )
			{
				g.fillRect( x1 >> 16, shapeY++, ( shapeX >> 16 ) - ( x1 >> 16 ), 1 );
				x1 += x1_2_inc;
				shapeX += x1_3_inc;
			}
		}
		else
		{
			while( shapeY < limit1 )
			{
				g.fillRect( shapeX >> 16, shapeY++, ( x1 >> 16 ) - ( shapeX >> 16 ), 1 );
				x1 += x1_2_inc;
				shapeX += x1_3_inc;
			}
		}
		// The lower half follows edge 2 to 3 from x2, while the long edge continues from where the
		// upper loop left it.
		shapeX = x2;

		if( shapeY < topScreenEdge )
		{
			x1 += ( topScreenEdge - shapeY ) * x1_2_inc;
			shapeX += ( topScreenEdge - shapeY ) * x2_3_inc;
			shapeY = topScreenEdge;
		}

		// The two edges no longer share a start, so their current positions decide which one is
		// left; in the example x2 is 10 against 0 on the long edge.
		if( shapeX >= x1 )
		{
			while( shapeY < limit2 )
			{
				g.fillRect( x1 >> 16, shapeY++, ( shapeX >> 16 ) - ( x1 >> 16 ), 1 );
				x1 += x1_2_inc;
				shapeX += x2_3_inc;
			}
		}
		else
		{
			while( shapeY < limit2 )
			{
				g.fillRect( shapeX >> 16, shapeY++, ( x1 >> 16 ) - ( shapeX >> 16 ), 1 );
				x1 += x1_2_inc;
				shapeX += x2_3_inc;
			}
		}
	}


	/**
	 * currentSequence is set first because setFrame reads that sequence's table; setFrame also
	 * resets elapsed and finished.
	 */
	public final void setSequence( int seq, boolean loop )
	{
		currentSequence = seq;
		setFrame( 0 );
		this.looping = loop;
	}


	public final boolean isLooping()
	{
		return this.looping;
	}


	public final int getSequence()
	{
		return currentSequence;
	}


	public final int getSequenceCount()
	{
		return frames.length;
	}


	/**
	 * frame is not range-checked and must be below the sequence's frame count.
	 */
	public final void setFrame( int frame )
	{
		frameOffset = frames[ currentSequence ][ 5 + ( frame << 1 ) ] & 32767;
		frameIndex = frame;
		finished = false;
		elapsed = 0;
	}


	public final int getFrame()
	{
		return frameIndex;
	}


	public final boolean isFinished()
	{
		return finished;
	}


	public final int getLeft()
	{
		return frames[ currentSequence ][ 0 ];
	}


	public final int getTop()
	{
		return frames[ currentSequence ][ 1 ];
	}


	public final int getRight()
	{
		return frames[ currentSequence ][ 2 ];
	}


	public final int getBottom()
	{
		return frames[ currentSequence ][ 3 ];
	}


	/**
	 * Lowers the count of every slot this sprite's sequences reference. It then frees each slot
	 * whose count is zero or less and still holds an image, marking its key -1 so that cacheImage
	 * can reuse it. Slots decoded but never counted by a constructor are freed here too. frames
	 * becomes null, so a second call does nothing.
	 */
	public final void release()
	{
		if( frames != null )
		{
			for( int i = frames.length; --i >= 0; )
            if( frames[ i ] != null )
            {
				adjustImageUsers( frames[ i ], -1 );
			}
			for( int i = imageUsers.size(); --i >= 0; )
            if( ( ( (Integer)imageUsers.elementAt( i ) ).intValue() <= 0 ) && ( images[ i ] != null ) )
            {
                imageUsers.setElementAt( new Integer( 0 ), i );
                images[ i ] = null;
                imageKeys.setElementAt( new Integer( -1 ), i );
            }
			frames = null;
		}

	}


	/**
	 * Loads raw indexed pixels, whose first four bytes are width and height as 16-bit big-endian
	 * values and whose indices start at byte 12. It wraps them as a PNG using the palette picked
	 * by the low 11 bits of paletteBlock, which leaves out the scale part of the cache key.
	 */
	private static Image createImage( int resource, int paletteBlock, int rotate, int scale )
	{
		byte[] data;
		
		if( alwaysTrue )
		{
		    byte[] img = GameResources.loadResource( resource );
		    int width = (img[ 0 ] << 8) | (img[ 1 ] & 255);
			int height = (img[ 2 ] << 8) | (img[ 3 ] & 255);
			data = encodePng( palettes[ paletteBlock & 2047 ], img, width, height, -1, 12, rotate, scale );
		}
		else
		{
		    data = GameResources.loadResource( resource );
		}
		return Image.createImage( data, 0, data.length );
	}


	/**
	 * Reads an index resource: four bytes of palette count, then one 4-byte big-endian resource id
	 * per palette. Each palette resource is a run of red, green and blue triples, and the division
	 * drops any partial triple at the end. This must run before images are decoded.
	 */
	public static final void loadPalettes()
	{
		if( alwaysTrue )
		{
			byte[] ms = GameResources.loadResource( 1245209 );

			int i = 0;
			palettes = new int[ ( (ms[ i++ ] & 255) << 24 ) | ( (ms[ i++ ] & 255) << 16 ) | ( (ms[ i++ ] & 255) << 8 ) | (ms[ i++ ] & 255) ][];

			for( int p = 0; p < palettes.length; ++p )
			{
				byte[] val = GameResources.loadResource( ( (ms[ i++ ] & 255) << 24 ) | ( (ms[ i++ ] & 255) << 16 ) | ( (ms[ i++ ] & 255) << 8 ) | (ms[ i++ ] & 255) );
				final int entrycount = val.length / 3;
				palettes[ p ] = new int[ entrycount ];

				for( int c = entrycount; --c >= 0; )
				{
					palettes[ p ][ c ] = ( (val[ c * 3 ] & 255) << 24 ) | ( (val[ ( c * 3 ) + 1 ] & 255) << 16 ) | ( (val[ ( c * 3 ) + 2 ] & 255) << 8 ) | 255;
				}
			}
		}
	}

	/**
	 * Reads a descriptor whose bytes 1 to 4 name the pixel resource and whose byte 5 names the
	 * palette, and builds the image outside the slot cache, so no user count changes.
	 */
	public static final Image loadSpriteImage( int resource )
	{
		byte[] img = GameResources.loadResource( resource );
		return createImage( (img[ 1 ] << 24) | (img[ 2 ] << 16) | (img[ 3 ] << 8) | (img[ 4 ] & 255), img[ 5 ] & 255, 0, 1 );
	}


	public static final void setImage( Image image )
	{
	}


	/**
	 * Returns the slot in the low 11 bits with the two flip bits shifted to bit 13. The key is the
	 * resource plus a variant of palette | (scale - 1) << 11, so palette 3 at scale 2 gives 2051.
	 * A miss reuses the highest free slot or grows the table by one with a count of 0. Images here
	 * are built unflipped, because paint applies the flips.
	 */
	private final static int cacheImage( int resource, int palette, int rotate, int scale )
	{
		int paletteBlock2 = palette | ( ( scale - 1 ) << 11 );
		int imageIndex = findImageSlot( resource, paletteBlock2 );

		if( imageIndex == -1 )
		{
			imageIndex = findImageSlot( -1, 0 );

			if( imageIndex != -1 )
			{
				imageKeys.setElementAt( new Integer( resource ), imageIndex );
				imageVariants.setElementAt( new Integer( paletteBlock2 ), imageIndex );
			}
			else
			{
				imageIndex = images.length;
				final Image[] t = new Image[ imageIndex + 1 ];
				System.arraycopy( images, 0, t, 0, imageIndex );
				images = t;
				imageKeys.addElement( new Integer( resource ) );
				imageVariants.addElement( new Integer( paletteBlock2 ) );
				imageUsers.addElement( new Integer( 0 ) );
			}
			images[ imageIndex ] = createImage( resource, paletteBlock2, 0, scale );

			if( alwaysTrue )
			{
				imageVariants.setElementAt( new Integer( paletteBlock2	), imageIndex );
				imageIndex |= rotate << 13;
			}
			else
			{
				imageIndex |= 0;
			}
		}
		else
		{
			imageIndex |= rotate << 13;
		}
		return imageIndex;
	}


	/**
	 * Adds adj to the count of each slot drawn by the sequence's frames. Frames whose offset entry
	 * is negative carry the shared-frame flag and are skipped, so a body reused by several frames
	 * is counted once. Commands are stepped over by their stored sizes.
	 */
	private final static void adjustImageUsers( short[] polyForFrames, int adj )
	{
		for( int _adjust_i = polyForFrames[ 4 ]; --_adjust_i >= 0; )
		{
			short _adjust_offset = polyForFrames[ 5 + ( _adjust_i << 1 ) ];
			if( _adjust_offset >= 0 )
			{
				// Skips the box count and its five-short entries to reach the command count.
				int poly = _adjust_offset + 1 + ( polyForFrames[ _adjust_offset ] * 5 );
				int _adjust_verts = polyForFrames[ poly++ ];

				for( ; --_adjust_verts >= 0; )
				{
					if( polyForFrames[ poly ] == 0 )
					{
						// Steps past type, x and y to the packed slot value.
						poly += 3;

						final int imageIndex = polyForFrames[ poly++ ] & 2047;
						final int i = ( (Integer)imageUsers.elementAt( imageIndex ) ).intValue();
						imageUsers.setElementAt( new Integer( i + adj ), imageIndex );
					}
					else
					{
						poly += 7;

						if( polyForFrames[ poly - 7 ] == 5 )
						{
							poly += 2;							
						}
					}
				}
			}
		}
	}


	/**
	 * Scans from the highest slot down and returns the first match on both key and variant, or -1
	 * when the loop runs out. With resource -1, any free slot matches whatever its variant.
	 */
	private final static int findImageSlot( int resource, int palette )
	{
		int _imageSlot_i;
		for( _imageSlot_i = imageKeys.size(); --_imageSlot_i >= 0; )
		{
			if( ( ( (Integer)imageKeys.elementAt( _imageSlot_i ) ).intValue() == resource ) && ( resource == -1 ||( palette == ( (Integer)imageVariants.elementAt( _imageSlot_i ) ).intValue() ) ) )
			{
				break;
			}
		}
		return _imageSlot_i;
	}


	/**
	 * Builds a whole PNG in one pre-sized array: the signature, IHDR for an 8-bit indexed image,
	 * PLTE from the palette, a one-entry tRNS, one IDAT holding a zlib stream of stored deflate
	 * blocks, and IEND. Pixels are one palette index per byte, row by row from pixelOffset; rotate
	 * bit 0 mirrors columns and bit 1 mirrors rows.
	 */
	public final static byte[] encodePng( int[] paletteColours, byte[] imgData, int width, int height, int transparent, int pixelOffset, int rotate, int scale )
	{
		final boolean flipX = (rotate & 1) > 0;
		final boolean flipY = (rotate & 2) > 0;
		final boolean isIndexed = true;
		final int bpp2 = isIndexed ? 1 : 4;
		final int pixelImageWidth = isIndexed ? 1 : 4;
		final int dataPixelWidth = width;

		final int crcSize = 4;
		int _encodePng_dataOffset = 0;

		if( isIndexed )
		{
			// room for the PLTE and tRNS chunks
			_encodePng_dataOffset += 25 + 3 * paletteColours.length;
		}

		// A stored block holds at most 65531 bytes, rounded down to whole scanlines of width + 1
		// bytes, so no line is split. For width 100 and height 50 that gives a block limit of
		// 65448, 5050 data bytes in one block, and an IDAT length of 6 + 5050 + 5 = 5061.
		final int _encodePng_limit = 65536 - 5;
		final int _encodePng_uncompressLimit = height;
		final int _encodePng_lineLength = ( width * bpp2 ) + 1;
		final int _encodePng_compressLimit = _encodePng_limit - ( _encodePng_limit % _encodePng_lineLength );
		final int _encodePng_dataLen = ( width * height * bpp2 ) + _encodePng_uncompressLimit;
		final int _encodePng_blocks = ((_encodePng_dataLen - 1) / _encodePng_compressLimit) + 1;
		final int _encodePng_IDATDataLen = 6 + _encodePng_dataLen + (_encodePng_blocks * 5);
		// The total counts 33 bytes for the signature and IHDR, 25 plus three per colour for PLTE
		// and tRNS, 12 plus the IDAT length, and 12 for IEND.
		final int _encodePng_totalLength = 37 +
				( _encodePng_dataOffset ) +
				( crcSize + crcSize + _encodePng_IDATDataLen + crcSize ) +
				8;
		final byte[] _encodePng_arr = new byte[ _encodePng_totalLength ];
		int i = 0;
		_encodePng_arr[ i++ ] = (byte)(137);
		_encodePng_arr[ i++ ] = (byte)(80);
		_encodePng_arr[ i++ ] = (byte)(78);
		_encodePng_arr[ i++ ] = (byte)(71);
		_encodePng_arr[ i++ ] = (byte)(13);
		_encodePng_arr[ i++ ] = (byte)(10);
		_encodePng_arr[ i++ ] = (byte)(26);
		_encodePng_arr[ i++ ] = (byte)(10);

		// IHDR
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(13);
		_encodePng_arr[ i++ ] = (byte)(73); // I H
		_encodePng_arr[ i++ ] = (byte)(72);
		_encodePng_arr[ i++ ] = (byte)(68); // D R
		_encodePng_arr[ i++ ] = (byte)(82);

		// width
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		// Only 16 bits of each dimension are written, so both must stay below 65536.
		_encodePng_arr[ i++ ] = (byte)( width >> 8 );
		_encodePng_arr[ i++ ] = (byte)( width );

		// height
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)( height >> 8 );
		_encodePng_arr[ i++ ] = (byte)( height );

		// bit depth
		_encodePng_arr[ i++ ] = (byte)( 8 );

		_encodePng_arr[ i++ ] = (byte)( isIndexed ? 3 : 6 );

		_encodePng_arr[ i++ ] = (byte)( 0 ); // deflate
		_encodePng_arr[ i++ ] = (byte)( 0 ); // filter

		_encodePng_arr[ i++ ] = (byte)( 0 ); // interlace
		// The CRC covers the chunk type and its 13 data bytes, starting 17 bytes back.
		final int crc = crc32( _encodePng_arr, i - crcSize - 13, 17 ); // from IHDR
		_encodePng_arr[ i++ ] = (byte)( crc >> 24 );
		_encodePng_arr[ i++ ] = (byte)( crc >> 16 );
		_encodePng_arr[ i++ ] = (byte)( crc >> 8 );
		_encodePng_arr[ i++ ] = (byte)( crc );

		// add palette if required
		if( isIndexed )
		{
			final int paletteSize = paletteColours.length * 3;
			_encodePng_arr[ i++ ] = (byte)( 0 );
			_encodePng_arr[ i++ ] = (byte)( 0 );
			_encodePng_arr[ i++ ] = (byte)( paletteSize >> 8 );
			_encodePng_arr[ i++ ] = (byte)( paletteSize );
			_encodePng_arr[ i++ ] = (byte)( 80 );
			_encodePng_arr[ i++ ] = (byte)( 76 );
			_encodePng_arr[ i++ ] = (byte)( 84 );
			_encodePng_arr[ i++ ] = (byte)( 69 );

			for( int p = 0; p < paletteColours.length; ++p )
			{
				_encodePng_arr[ i++ ] = (byte)(paletteColours[ p ] >> 24 ); // r
				_encodePng_arr[ i++ ] = (byte)(paletteColours[ p ] >> 16 ); // g
				_encodePng_arr[ i++ ] = (byte)(paletteColours[ p ] >> 8 ); // b
			}
			// crc
			final int plteCrc = crc32( _encodePng_arr, i - paletteSize - 4, paletteSize + 4 );
			_encodePng_arr[ i++ ] = (byte)(plteCrc >>> 24 );
			_encodePng_arr[ i++ ] = (byte)(plteCrc >>> 16 );
			_encodePng_arr[ i++ ] = (byte)(plteCrc >>> 8 );
			_encodePng_arr[ i++ ] = (byte)(plteCrc );

			// add the trns chunk for that transparency
			i += 3;
			// The three skipped bytes stay zero because new arrays are zero-filled, which makes
			// this a big-endian length of 1.
			_encodePng_arr[ i++ ] = (byte)( 1 );
			_encodePng_arr[ i++ ] = (byte)( 116 ); // t
			_encodePng_arr[ i++ ] = (byte)( 82 ); // R
			_encodePng_arr[ i++ ] = (byte)( 78 ); // N
			_encodePng_arr[ i++ ] = (byte)( 83 ); // s

			// palette entry 0 is fully transparent
			_encodePng_arr[ i++ ] = (byte)( 0 );
			// crc
			final int trnsCrc = crc32( _encodePng_arr, i - 5, 5 );
			_encodePng_arr[ i++ ] = (byte)(trnsCrc >>> 24 );
			_encodePng_arr[ i++ ] = (byte)(trnsCrc >>> 16 );
			_encodePng_arr[ i++ ] = (byte)(trnsCrc >>> 8 );
			_encodePng_arr[ i++ ] = (byte)(trnsCrc );
		}

		// IDAT data - this can be split into multiple blocks :)
		_encodePng_arr[ i++ ] = (byte)( _encodePng_IDATDataLen >> 24 );
		_encodePng_arr[ i++ ] = (byte)( _encodePng_IDATDataLen >> 16 );
		_encodePng_arr[ i++ ] = (byte)( _encodePng_IDATDataLen >> 8 );
		_encodePng_arr[ i++ ] = (byte)( _encodePng_IDATDataLen );

		final int idImageData = i;
		_encodePng_arr[ i++ ] = (byte)(73);
		_encodePng_arr[ i++ ] = (byte)(68);
		_encodePng_arr[ i++ ] = (byte)(65);
		_encodePng_arr[ i++ ] = (byte)(84);

		// zlib header for deflate with a 32K window; its check bits make the two bytes a multiple
		// of 31.
		_encodePng_arr[ i++ ] = (byte)(120);
		_encodePng_arr[ i++ ] = (byte)(1);

		int adler32 = 1;
		// Header bytes of non-final blocks keep the 0 they were created with, which marks a stored
		// block that is not the last.
		for( int _encodePng_block = 0, _encodePng_compress_dataLeft = _encodePng_dataLen, _encodePng_thisDataCompressfLen = _encodePng_compressLimit, _encodePng_readp = 0; _encodePng_block < _encodePng_blocks; ++_encodePng_block )
		{
			if( _encodePng_block == _encodePng_blocks - 1 ) // last block
			{
				_encodePng_arr[ i ] = (byte)(1); //final compressed block and no compression
				// The last block takes the remainder, dataLen minus the bytes already placed in
				// full blocks.
				_encodePng_thisDataCompressfLen = _encodePng_compress_dataLeft - _encodePng_block * _encodePng_compressLimit;
			}
			++i;
			// LEN is little-endian and is followed by NLEN, its ones' complement, as stored blocks
			// require.
			_encodePng_arr[ i++ ] = (byte)( _encodePng_thisDataCompressfLen ); // len
			_encodePng_arr[ i++ ] = (byte)( _encodePng_thisDataCompressfLen >> 8 ); // nlen
			_encodePng_arr[ i++ ] = (byte)( ~_encodePng_thisDataCompressfLen );
			_encodePng_arr[ i++ ] = (byte)( ( ~_encodePng_thisDataCompressfLen ) >> 8 );

			// block of stored data, one scanline at a time
			for( int _encodePng_uncompress_dataLeft = _encodePng_thisDataCompressfLen; _encodePng_readp < _encodePng_uncompressLimit && _encodePng_uncompress_dataLeft > 0; ++_encodePng_readp )
			{
				--_encodePng_uncompress_dataLeft;
				_encodePng_arr[ i++ ] = (byte)(0); // filter type

				// readp counts rows across blocks, so each block carries on from the next
				// unwritten row.
				final int y = ( flipY ? (_encodePng_uncompressLimit - _encodePng_readp - scale) : _encodePng_readp ) * dataPixelWidth;
				for( int x = 0; x < width; ++x )
				{
					_encodePng_arr[ i++ ] = imgData[ pixelOffset + ( y + ( flipX ? (width - x - scale) : x ) ) * pixelImageWidth ];
					_encodePng_uncompress_dataLeft -= bpp2;
				}
			}

			// This block's data bytes end at i, so Adler-32 runs over them and passes its state on
			// to the next block.
			final int adlerOffset = i - _encodePng_thisDataCompressfLen;
			adler32 = adler32( _encodePng_arr, adlerOffset, _encodePng_thisDataCompressfLen, adler32 );
		}

		// zlib checksum
		_encodePng_arr[ i++ ] = (byte)(adler32 >>> 24 );
		_encodePng_arr[ i++ ] = (byte)(adler32 >>> 16 );
		_encodePng_arr[ i++ ] = (byte)(adler32 >>> 8 );
		_encodePng_arr[ i++ ] = (byte)(adler32 );
		// The IDAT CRC runs from the type bytes through the Adler-32 trailer.
		final int imgCrc = crc32( _encodePng_arr, idImageData, i - idImageData );
		_encodePng_arr[ i++ ] = (byte)(imgCrc >>> 24 );
		_encodePng_arr[ i++ ] = (byte)(imgCrc >>> 16 );
		_encodePng_arr[ i++ ] = (byte)(imgCrc >>> 8 );
		_encodePng_arr[ i++ ] = (byte)(imgCrc );

		// The IEND chunk is empty, so its CRC bytes are constant.
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);
		_encodePng_arr[ i++ ] = (byte)(0);

		// IEND
		_encodePng_arr[ i++ ] = (byte)(73);
		_encodePng_arr[ i++ ] = (byte)(69);
		_encodePng_arr[ i++ ] = (byte)(78);
		_encodePng_arr[ i++ ] = (byte)(68);
		_encodePng_arr[ i++ ] = (byte)(174);
		_encodePng_arr[ i++ ] = (byte)(66);
		_encodePng_arr[ i++ ] = (byte)(96);
		_encodePng_arr[ i ] = (byte)(130);
		return _encodePng_arr;
	}


	/**
	 * Continues an Adler-32 sum whose state keeps s2 in the high half and s1 in the low half. A
	 * fresh sum starts from 1, and each call picks up where the previous block ended; both sums
	 * are reduced modulo 65521 after every byte.
	 */
	public final static int adler32( byte[] data, int offset, int len, int combined )
	{
		int s1 = combined & 65535;
		int s2 = ( combined >>> 16 ) & 65535;
		final int limit = offset + len;

		for( int n = offset; n < limit; ++n )
		{
			s1 = ( s1 + ( data[ n ] & 255 ) ) % 65521;
			s2 = ( s2 + s1 ) % 65521;
		}

		combined = ( s2 << 16 ) + s1;
		return combined;
	}


	/**
	 * Reflected CRC-32 as PNG uses it, with a register that starts as all ones and is complemented
	 * at the end.
	 */
	private final static int crc32( byte[] data, int dataOffset, int dataLen )
	{
		int c;
		final int limit = dataOffset + dataLen;

		if( crcTable == null )
		{
			crcTable = new int[ 256 ];

			for( int n = 0; n < 256; ++n )
			{
				c = n;

				for( int k = 8; --k >= 0; )
				{

					if( ( c & 1 ) != 0 )
					{
						c = 0xedb88320 ^ ( c >>> 1 );
					}
					else
					{
						c = c >>> 1;
					}
					crcTable[ n ] = c;
				}
			}
		}
		c = 0xffffffff;

		for( int n = dataOffset; n < limit ; ++n )
		{
			// Masking after the XOR discards the sign extension of the byte.
			c = crcTable[ ( c ^ ( data[ n ] ) ) & 0xff ] ^ ( c >>> 8 );
		}
		c = ~c;
		return c;
	}


	/**
	 * Tests the box against the clip with strict bounds, where entries 0 and 1 move the point to
	 * the box's top-left and entries 2 and 3 act as width and height. A top-left x of 10 with
	 * width 20 counts as visible only when the clip starts before 30 and ends after 10.
	 */
	public final boolean isVisible( Graphics g, int x, int y )
	{
		final short[] fdata = frames[ currentSequence ];
		
		y -= fdata[ 1 ];
		
		if( y > ( g.getClipY() - fdata[ 3 ] ) && y < ( g.getClipY() + g.getClipHeight() ) )
		{
			x -= fdata[ 0 ];
			return x > ( g.getClipX() - fdata[ 2 ] ) && x < ( g.getClipX() + g.getClipWidth() );
		}
		return false;
	}


	/**
	 * Returns the four values of the first box in the current frame with a matching type, or null
	 * when none matches. The array is shared scratch space, so callers that keep it must copy it.
	 */
	public int[] findFrameRect( int type )
	{
		final short[] fdata = frames[ currentSequence ];
		int offset = frameOffset;
		int _findFrameRect_numVerts = fdata[ offset++ ];

		for( ; --_findFrameRect_numVerts >= 0; offset += 5 )
		if( fdata[ offset ] == type )
		{
			// push the frame extents into a little cyclic buffer that we
			// return each time
			final int[] returnExtents = scratchBuffers[ ( rotationCursor++ ) & 7 ];
			++offset;
			returnExtents[ 0 ] = fdata[ offset++ ];
			returnExtents[ 1 ] = fdata[ offset++ ];
			returnExtents[ 2 ] = fdata[ offset++ ];
			returnExtents[ 3 ] = fdata[ offset ];
			return returnExtents;
		}

		return null;
	}
	
}
