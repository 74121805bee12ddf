package puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppLog;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

/**
 * One puzzle piece, or a group of joined pieces, on the board: its images, current and correct
 * positions, rotation, lock state and the fade, pulse and move animations used to draw it.
 */
public class PuzzlePiece
{
	private String pieceIds; // The piece IDs. If two or more are joined, these are separated with | (1|4|8)
	private Bitmap pieceBitmap, shadowBitmap; // Opaque piece image. Shadow image
	private Rect originRect; // Absolute coordinates of this puzzle piece within the puzzle; used for auto-snap
	private int left, top; // Current position on the board
	private Rect unionRect; // When pieces join, this is the bounding box around merged pieces
	private boolean edge, locked; // Edge: a piece of the picture's border. Locked: fixed in its correct position
	private int groupId; // When several pieces join together, they get a new GroupID
	private Transformation fadeInTransformation, pulseTransformation, moveTransformation; // Animation status
	private AlphaAnimation fadeInAnimation, pulseAnimation, moveAnimation; // Animations
	private int overlapThreshold = 20;
	private int touchThreshold = 20;
	private int snapThreshold = 150; // The threshold for showing pieces as 'in place'
	private int dragShadowThickness = 8; // How thick to draw the transparent shadow for free-dragged items
	private int shadowThickness = 2; // The offset of the stationary mild drop-shadow of abandoned pieces
	private int minTouchSize = 150; // Minimum size of a puzzle piece that can be touched accurately
	private Paint tintPaint = null; // Colouring of the drop-shadows, neons and arrows
	private Paint plainPaint = null; // The opaque rendering of the piece image over the drop shadow
	private Rect customBounds = null; // Optional custom drawing area; rotated along with the piece
	Bitmap highlightBitmap = null;
	Bitmap highlightBitmapEdge = null;
	/**
	 * -1 means no drag offset has been set.
	 */
	private int dragOffsetX = -1; // Finger or token offset of free-dragged items
	private int dragOffsetY = -1;
	private boolean goldHighlight = false; // If true, draw a gold helper highlight instead of the white one
	private ArrayList adjacentRects = new ArrayList(); // Popup arrow coordinates
	private Rect intersectRect = new Rect(); // Intersection of the two pieces' bounds, will be the glow position
	/**
	 * -1 means the move has no destination, so only its alpha animates.
	 */
	private float targetX = -1, targetY = -1;
	private int boardWidth, boardHeight;
	private int width, height; // The pixel measurements of this piece
	private ArrayList correctIds; // Integer IDs accepted as matching this piece
	int neighborRange = 0; // Upper bound for the size of the adjacent highlight areas
	private int angle;
	
	private Bitmap getShadowBitmap() {
	    return shadowBitmap;
	}
	
	public int getOriginLeft()
	{
		return getOriginRect().left;
		
	}
	
	public int getOriginTop()
	{
		return getOriginRect().top;
			
	}
	
	public int getTop()
	{
		return top;
	}
	 
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public boolean isPulseRunning()
	{
		if (pulseTransformation == null || pulseAnimation == null ||
			!pulseAnimation.hasStarted() ||
			pulseAnimation.hasEnded()){
			return false;
		} else {
			return true;
		}
	}
    
    private boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }
	
	public boolean isFadeInRunning()
	{
		if (fadeInTransformation == null || fadeInAnimation == null ||
			!fadeInAnimation.hasStarted() ||
			fadeInAnimation.hasEnded()){
			return false;
		} else {
			return true;
		}
	}

	public boolean isMoveRunning()
	{
		// Any query made while no move is running also clears the destination. Later frames then
		// skip the position interpolation in drawPiece.
		if (moveTransformation == null || moveAnimation == null ||
			!moveAnimation.hasStarted() ||
			moveAnimation.hasEnded()){
			targetX = -1;
			targetY = -1;
			return false;
		} else {
			return true;
		}
	}
	
	public boolean hasBitmap()
	{
		if (getPieceBitmap() == null || getPieceBitmap().isRecycled()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isEdge()
	{
		return edge;
	}
	
	public boolean isInSnapArea()
	{
		return isWithinSnapDistance(snapThreshold);
	}
	
	public boolean isWithinSnapDistance(int distance) {
		// A rotated piece never counts as in place. The distance is measured between the centre of
		// unionRect and the current bounds.
		if (getAngle() != 0){return false;}
		
		Rect bounds = getBounds();
		if (centerDistance(getUnionRect(), bounds) < distance) {
			return true;
		}
		
		return false;
	}

	public boolean canMergeWith(PuzzlePiece targetPiece) {
		// In order to join, the two pieces must have the same rotation
		if (getAngle() != targetPiece.getAngle()) { return false; }
		
		// Piece bounds, i.e. board position of the piece
		Rect myBounds = getBounds();
		Rect targetBounds = targetPiece.getBounds();
		
		// Origin bounds, i.e. correct, destination position of the piece
		Rect targetOrigin = targetPiece.getOriginRect();
				
		// Rect.intersect overwrites the rect it is called on, so a temporary copy is used and
		// originRect stays intact. Inflating by 1 px lets pieces whose correct positions only
		// share an edge count as neighbours.
		if (inflateRect(getOriginRect(), 1).intersect(targetOrigin)) {
			Rect correctBounds = new Rect();
			// Where this piece belongs if it keeps the same displacement as the target. Target
			// origin left 200 and current left 350 give a shift of +150, so a piece with origin
			// left 300 should sit at 450.
			correctBounds.left = getOriginRect().left - (targetOrigin.left - targetBounds.left);
			correctBounds.top = getOriginRect().top - (targetOrigin.top- targetBounds.top);
			correctBounds.right = getOriginRect().right - (targetOrigin.left - targetBounds.left);
			correctBounds.bottom = getOriginRect().bottom - (targetOrigin.top - targetBounds.top);
			
			// Disallow drops outside the play area
			if (correctBounds.left >= 0 && correctBounds.top >= 0 &&
				correctBounds.left + width <= boardWidth + 1 && correctBounds.top + height <= boardHeight + 1) {

				// The piece's centre must lie inside that spot and also be within snapThreshold of
				// its centre.
				if (correctBounds.contains(myBounds.centerX(), myBounds.centerY())) {
					
					if (centerDistance(correctBounds, myBounds) < snapThreshold) {
						if (sharesIdWith(targetPiece)) { return true; }
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Identity is the ID string alone, so position, angle and lock state play no part.
	 */
	public boolean equals(Object anObject) {
		if (anObject instanceof PuzzlePiece && anObject != null) {
			PuzzlePiece other = (PuzzlePiece) anObject;
			return this.getIds().equalsIgnoreCase(other.getIds());
		} else {
			return false;
		}
	}

	public int hashCode() {
		return getIds().hashCode();
	}

	public boolean isLocked()
	{
		return locked;
	}
	
	// Returns true if any IDs match with the target piece
	// e.g. 1 ∩ 5 != 0
    public boolean sharesIdWith(PuzzlePiece targetPiece) {
        // Can only be matched if the rotation is the same
    	if (getAngle() != targetPiece.getAngle()) {
    		return false; }
    	
    	// A target without correct IDs never shares an ID, even when the piece IDs overlap.
    	if (targetPiece.getCorrectIds() != null) {
    		ArrayList ourIds =getIdList();
    		ArrayList theirIds = targetPiece.getIdList();
    		ArrayList theirCorrectIds = targetPiece.getCorrectIds();
    		
    		// true if any single ID from our piece matches an ID from the target piece (as either currently placed or correct for that piece)
    		for (Object id : ourIds) {
    			// Ours "1|4" against theirs "5" with correct IDs [4] gives true.
    			if (theirCorrectIds.contains(id) || theirIds.contains(id)) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
	
    // Identifies which part of the piece was touched, including if anything at all was touched
	// Returns 0 for no hit, 1 for primary touch, and 2 for secondary puzzle piece tolerance area for accuracy
	public int getHitType(int imageX, int imageY, float scalingFactor, boolean useSecondaryTouchArea) {
		// Accurate touch of opaque pixel in the image
		if (isTouchWithin(imageX, imageY, touchThreshold, scalingFactor)){
			return 1;
		}else{
			// The secondary area uses 2.5 times the touch radius, e.g. 20 becomes 50.
			if (useSecondaryTouchArea && isTouchWithin(imageX, imageY, touchThreshold*5/2, scalingFactor)) {
				return 2;
			}
		}
		return 0;
	}
	
	/*
	 * Moves the piece to the drop position, minus the offset at which it was grabbed
	 */
	public void drop(int finalLeft, int finalTop)
	{
		// Example: a drop at x 500 of a piece grabbed 40 px from its left gives left 460, then
		// clamped to the board. Locked pieces ignore the drop point.
		if (!isLocked()) {
			this.left = finalLeft - dragOffsetX;
			this.top = finalTop - dragOffsetY;
			
			// Clear the drag origin offsets
			dragOffsetX = -1;
			dragOffsetY = -1;
			
			refreshBounds();
		} else {
			// Locked pieces get snapped home
			snapToOrigin();
		}
	}
	
	public void rotateClockwise() {
        rotate(90);
    }

	public void rotateBy(int degrees) {
		if (degrees != 0) { rotate(degrees); }
	}
	
    // Returns true if the IDs are equal, or if every ID of the other piece is one of ours
	public boolean matchesPiece(PuzzlePiece newPiece) {
		if (newPiece != null) {
			// Simple match e.g. 5 == 5
			if (getIds().equalsIgnoreCase(newPiece.getIds())) {
				return true;
			}
			
			// Parse destination and source fields into pieces, if there are multiple parts	
			if (getIds().indexOf("|") != -1 || newPiece.getIds().indexOf("|") != -1) {
				String destIds[] = getIds().split("\\|");
				String sourceIds[] = newPiece.getIds().split("\\|");

				boolean matchFound = false;
				boolean foundInThisLoop = false;
				// Every non-empty source ID must appear among our IDs, compared
				// case-insensitively, and the loop stops at the first miss. With ours "1|4|8",
				// "4|8" matches and "4|9" does not. A source with only empty parts never matches.
				for (String sourceId : sourceIds) {
					if (sourceId != null && sourceId.length() > 0) {
						
						foundInThisLoop = false;
						for (String destId : destIds) {
							if (destId != null && destId.length() > 0) {
								if (sourceId.equalsIgnoreCase(destId)) {
									foundInThisLoop = true;
									break;
								}
							}
						}
						
						matchFound = foundInThisLoop;
						if (foundInThisLoop == false) {
							break;
						}
					}
				}
				
				// All pieces must match, and there must be at least one. If there are no pieces, matchFound will be false	
				if (matchFound) {
					return matchFound;
				}
			} else {
				// This is not a group of pieces, so if it's not a perfect match it's not a match
				if (getIds().equalsIgnoreCase(newPiece.getIds())) {
					return true;
				}
			}
		}
		
		return false;
	}

	// Releases the piece and shadow bitmaps
	public void recycle(boolean free) {
		recycleBitmap(free);
		recycleShadow(free);
	}
	
    public ArrayList getCorrectIds() {
        return correctIds;
    }

	public void resetRotation() {
		// Turning by the remainder of a full turn brings angle back to 0. For example, angle 90
		// leads to rotate(270), and 360 wraps to 0.
		if (angle != 0) {
			rotate(360 - angle);
		}
	}

	public void recycleShadow(boolean free) {
		if (shadowBitmap != null){
			// Passing false only drops the reference and leaves the bitmap usable by other
			// holders.
			if (free) {
				shadowBitmap.recycle();
			}
			shadowBitmap = null;
		}
	}

	public void setDragStart(int startTouchX, int startTouchY) {
		dragOffsetX = startTouchX - getLeft();
		dragOffsetY = startTouchY - getTop();
	}

	public void setTrayDragOffset(TrayPosition position) {
		dragOffsetX = getWidth()/2;
		if (position == TrayPosition.LEFT) {
			// Tray pieces are grabbed off-centre towards the tray side. A 200 px wide piece has
			// its half width of 100 turned into 65 on the left and 135 on the right.
			dragOffsetX = (int) (dragOffsetX * 0.65);
		}else if (position == TrayPosition.RIGHT) {
			dragOffsetX = (int) (dragOffsetX * 1.35);
		}
		
		dragOffsetY = getHeight();
		// The vertical grab point stays at the bottom for short pieces and moves up for taller
		// ones. With minTouchSize 150: height 300 stays 300, 400 becomes 380, 500 becomes 450, 700
		// becomes 595 and 800 becomes 640.
		if (dragOffsetY <= minTouchSize * 2) {
			// The bottom of the piece will do
		} else if (dragOffsetY < minTouchSize * 3) {
			// Shifted fractionally up so the touch isn't right on the very bottom edge
			dragOffsetY = (int) (dragOffsetY * 0.95);
		} else if (dragOffsetY < minTouchSize * 4) {
			dragOffsetY = (int) (dragOffsetY * 0.9);
		} else if (dragOffsetY < minTouchSize * 5) {
			dragOffsetY = (int) (dragOffsetY * 0.85);
		} else {
			dragOffsetY = (int) (dragOffsetY * 0.8);
		}
	}
	
    public void setEdge(boolean edge) {
        this.edge = edge;
    }
    
	// Locking only succeeds for an edge piece that lies within the snap area
	public void setLocked(boolean lock) {
		if (lock) {
			// A piece that is already locked is checked again and unlocks if it has left the snap
			// area.
			if (!locked) {
				if (isEdge() && isInSnapArea()) {
					this.locked = true;
				} else {
					locked = false;
					AppLog.log("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:" + getIds());
				}
			} else {
				revalidateLock();
			}
		} else {
			locked = false;
		}
	}

	public void setLeft(int left) {
		this.left = left;
	}
	
	public void drawShadow(Canvas canvas, int offsetX, int offsetY) {
		try {
			// Card shadow
			drawPiece(canvas, offsetX, offsetY, dragShadowThickness, Color.argb(85, 0, 0, 0));
		} catch(Exception e) {
			AppLog.logException(e);
		}
	}
	
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		
		try {
			if (getPieceBitmap() != null && !getPieceBitmap().isRecycled()) {
				// Neon highlight while fading in
				if (isFadeInRunning()) { // Neon
					fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
					// The fade-in runs 0 to 1, giving a highlight progress of 0..100.
					drawHighlight(canvas, offsetX, offsetY, (int) (fadeInTransformation.getAlpha() * 100));
					
					
				} else {
					// Card shadow
					drawPiece(canvas, offsetX, offsetY, shadowThickness, Color.argb(60, 0, 0, 0));
				}
			}
			
		} catch(Exception e) {
			AppLog.logException(e);
		}
	}
	
	private void drawPiece(Canvas canvas, int offsetX, int offsetY, int shadowThickness, int shadowColour) {
		if (getPieceBitmap() != null && !getPieceBitmap().isRecycled()) {
			if (tintPaint == null) {
				tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				tintPaint.setDither(true);
			}
			
			// The alpha mask is built once and reused until recycleShadow discards it.
			if (shadowBitmap == null) { shadowBitmap = getPieceBitmap().extractAlpha(); }
			tintPaint.setColor(shadowColour);
			tintPaint.setShader(null);
			
			if (isPulseRunning() || isMoveRunning()) {
				float alphaVal;
				if (isPulseRunning()) {
					pulseAnimation.getTransformation(System.currentTimeMillis(), pulseTransformation);

					// The pulse animation runs from 1 to 0, so this value falls from 200 to 0.
					// Folding it around 100 gives a fade down and back up. For example, alpha 0.75
					// gives 150, then 50, then 127 after scaling by 2.55. Alpha 0.5 gives 0.
					alphaVal = pulseTransformation.getAlpha() * 200f;

					// Trigger the opposite cycle
					int pulse = (int)alphaVal;
					if (pulse > 100) {
						pulse = pulse - 100;
					} else {
						pulse = 100 - pulse;
					}
					
					alphaVal = (int) (pulse * 2.55);
				} else if (isMoveRunning()) { // Move
					moveAnimation.getTransformation(System.currentTimeMillis(), moveTransformation);
	
					alphaVal = moveTransformation.getAlpha() * 255;
	
					// Animate the position too if there is a destination
					if (targetX != -1 && targetY != -1) {	
						float delta = moveTransformation.getAlpha() * 100;
						// Linear blend between the destination (delta 0) and the passed offset
						// (delta 100). With target 500, offset 100 and alpha 0.25, the result is
						// 500 - 400/100*25 = 400. A 1-to-0 move therefore travels from the offset
						// to the target, and a 0-to-1 move goes the other way.
						offsetX = (int) (targetX - (((targetX - offsetX) / 100) * delta));
						offsetY = (int) (targetY - (((targetY - offsetY) / 100) * delta));
					}
				} else { alphaVal = 255; }

				// Keeps the animated piece between 75 and 225 of 255 so it never vanishes or looks
				// fully settled.
				if (alphaVal < 75) { alphaVal = 75; }
				if (alphaVal > 225) { alphaVal = 225; }

				// Only the alpha of this colour affects a colour bitmap, so the whole piece fades.
				// This branch draws no separate shadow and no opaque pass.
				tintPaint.setColor(Color.argb((int) alphaVal, 0, 0, 0));
				Rect imageSourceRect = new Rect(0, 0, getPieceBitmap().getWidth(), getPieceBitmap().getHeight());
				Rect destRect = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
				canvas.drawBitmap(getPieceBitmap(), imageSourceRect, destRect, tintPaint);
				
			} else {
				// Static animation frame
				
				if (getShadowBitmap() != null && !getShadowBitmap().isRecycled()) {
				    if (!isLegacyDevice()) {
                        Rect imageSourceRect = new Rect(0, 0, getShadowBitmap().getWidth(), getShadowBitmap().getHeight());
                        // The shadow starts shadowThickness in from the top-left but ends at the
                        // piece's bottom-right, so it is drawn slightly smaller than the piece.
                        Rect destRect = new Rect(offsetX + shadowThickness, offsetY + shadowThickness, offsetX + width, offsetY + height);
                        canvas.drawBitmap(getShadowBitmap(), imageSourceRect, destRect, tintPaint);
                    } else {
                        // On API 21 the piece bitmap itself is drawn as the shadow
                        Rect imageSourceRect = new Rect(0, 0, getPieceBitmap().getWidth(), getPieceBitmap().getHeight());
                        Rect destRect = new Rect(offsetX + shadowThickness, offsetY + shadowThickness, offsetX + width, offsetY + height);
                        canvas.drawBitmap(getPieceBitmap(), imageSourceRect, destRect, tintPaint);
                    }
				}

				// Opaque base picture, sharp as a tack
				Rect imageSourceRect = new Rect(0, 0, getPieceBitmap().getWidth(), getPieceBitmap().getHeight());	
				Rect destRect = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);

				if (plainPaint == null) {
					plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					plainPaint.setDither(true);
				}
				
				canvas.drawBitmap(getPieceBitmap(), imageSourceRect, destRect, plainPaint);
				
			}
		}
	}

	// Draws the piece with a glow around the overlap with the touched piece, plus the arrows at the adjacent areas
	private void drawHighlight(Canvas canvas, int offsetX, int offsetY, int progress) {
		if (getPieceBitmap() != null && !getPieceBitmap().isRecycled()) {
			// Glow area relative to the top-left of the piece
			int glowLeft = intersectRect.left - left;
			int glowTop = intersectRect.top - top;
			int glowRight = intersectRect.width() + glowLeft;
			int glowBottom = intersectRect.height() + glowTop;

			// progress runs 0..100, so the white glow alpha falls from 200 to 50 and the gold glow
			// from 160 to 10. Both stay above 0, so the glow is drawn for the whole fade-in.
			int fade = (int) (progress * 1.5);
			int glowAlpha = 200 - fade;
			int red;
			int green;
			int blue;
			if (goldHighlight) {
				glowAlpha = 160 - fade;
				// The gold highlight also slides the piece down into place
				float startY = getTop() - touchThreshold / 3;
				// Goes from startY at progress 0 to offsetY at progress 100. With touchThreshold
				// 30, the piece slides down from 10 px above getTop().
				offsetY = (int) (startY - (startY - offsetY) / 100.0F * progress);
				red = 249;
				green = 244;
				blue = 193;
			} else {
				red = 255;
				green = 255;
				blue = 255;
			}

			Rect imageSourceRect = new Rect(0, 0, getPieceBitmap().getWidth(), getPieceBitmap().getHeight());
			Rect destRect = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
			canvas.drawBitmap(getPieceBitmap(), imageSourceRect, destRect, null);

			if (glowAlpha > 0) {
				if (tintPaint == null) {
					tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					tintPaint.setDither(true);
				}

				if (shadowBitmap == null) { shadowBitmap = getPieceBitmap().extractAlpha(); }
				tintPaint.setColor(Color.WHITE);

				int centerX = intersectRect.centerX();
				int centerY = intersectRect.centerY();
				// Below API 28 the gradient centre is taken relative to the piece's top-left. From
				// API 28 up, the board coordinates of the overlap are used.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					centerX = (glowLeft + glowRight) / 2;
					centerY = (glowTop + glowBottom) / 2;
				}

				if (intersectRect.height() > 0 && getShadowBitmap() != null && !getShadowBitmap().isRecycled()) {
					if (!isLegacyDevice()) {
						tintPaint.setShader(new RadialGradient(centerX, centerY, intersectRect.height(),
								Color.argb(glowAlpha, red, green, blue), Color.TRANSPARENT, Shader.TileMode.CLAMP));
						Rect shadowSourceRect = new Rect(0, 0, getShadowBitmap().getWidth(), getShadowBitmap().getHeight());
						Rect shadowDestRect = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
						canvas.drawBitmap(getShadowBitmap(), shadowSourceRect, shadowDestRect, tintPaint);

						// Arrows at the adjacent areas
						if (highlightBitmapEdge != null && highlightBitmap != null) {
							ArrayList rects = adjacentRects;
							if (rects != null && rects.size() > 0) {
								Bitmap arrowBitmap;
								if (edge) {
									arrowBitmap = highlightBitmapEdge;
								} else {
									arrowBitmap = highlightBitmap;
								}

								tintPaint.setColor(Color.WHITE);
								// Progress is clamped to 10..75 and divided by 50, so the arrows
								// scale from 0.2 to 1.5 and turn up to 60 degrees. At progress 50
								// that is scale 1.0 and 30 degrees.
								float scale = Math.max(10.0F, Math.min(progress, 75.0F)) / 50.0F;
								float rotation = progress * 60 / 100;
								Rect arrowSourceRect = new Rect(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());

								// Only the first two rects are drawn. When side areas were found,
								// the central area added last by findAdjacentRects is not reached.
								Rect firstRect = (Rect) adjacentRects.get(0);
								Matrix matrix = new Matrix();
								matrix.postScale(scale, scale, firstRect.centerX(), firstRect.centerY());
								matrix.postRotate(rotation, firstRect.centerX(), firstRect.centerY());
								// setMatrix replaces the canvas matrix. The reset after each arrow
								// stops the scale and rotation from reaching later draws.
								canvas.setMatrix(matrix);
								canvas.drawBitmap(arrowBitmap, arrowSourceRect, firstRect, tintPaint);
								canvas.setMatrix(null);

								if (adjacentRects.size() > 1) {
									Rect secondRect = (Rect) adjacentRects.get(1);
									Matrix secondMatrix = new Matrix();
									secondMatrix.postScale(scale, scale, secondRect.centerX(), secondRect.centerY());
									secondMatrix.postRotate(rotation, secondRect.centerX(), secondRect.centerY());
									canvas.setMatrix(secondMatrix);
									canvas.drawBitmap(arrowBitmap, arrowSourceRect, secondRect, tintPaint);
									canvas.setMatrix(null);
								}
							}
						}
					} else {
						// On API 21 plain circles replace the gradient glow
						tintPaint.setColor(Color.argb(glowAlpha / 4, red, green, blue - 10));
						canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 6, tintPaint);
						tintPaint.setColor(Color.argb(glowAlpha / 5, red, green, blue - 5));
						canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 3, tintPaint);
						tintPaint.setColor(Color.argb(glowAlpha / 8, red, green, blue));
						canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 2, tintPaint);
					}
				}
			}
		}
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}
	
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public Bitmap getPieceBitmap() {
		return pieceBitmap;
	}

	public int getLeft() {
		return left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/*
	 * Standard constructor; the piece size is taken from the bitmap
	 */
	public PuzzlePiece(Context context, String id, boolean isEdge, int boardWidth, int boardHeight, Bitmap image, int originX, int originY, int offsetX, int offsetY, int angle, ArrayList correctIds) {
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.correctIds = correctIds;

		// Current position and origin get the same point, so a new piece starts in its correct
		// place.
		initPiece(context, id, image, originX + offsetX, originY + offsetY, originX + offsetX, originY + offsetY);
        // This must run after initPiece, which resets edge to false. Rotation comes last
        // because it needs the bitmap and bounds.
        setEdge(isEdge);

        // Apply the initial rotation
		if (angle != 0) {
			rotate(angle);
		}
	}

	public PuzzlePiece(Context context, String id, boolean isEdge, int boardWidth, int boardHeight, Bitmap image, int originX, int originY, int offsetX, int offsetY, int angle, ArrayList correctIds, int widthHint, int heightHint, Rect customBounds) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.correctIds = correctIds;

        this.width = widthHint;
        this.height = heightHint;
        this.customBounds = customBounds;

        initPieceWithSize(context, id, image, originX + offsetX, originY + offsetY, originX + offsetX, originY + offsetY, widthHint, heightHint);
        setEdge(isEdge);

        // Apply the initial rotation
        if (angle != 0) {
            rotate(angle);
        }
    }

	// Separate current and origin positions, without flipping or rotation
	public PuzzlePiece(Context context, String id, int boardWidth, int boardHeight, Bitmap image, int left, int top, int originLeft, int originTop, int widthHint, int heightHint, Rect customBounds, ArrayList correctIds) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.correctIds = correctIds;

        this.width = widthHint;
        this.height = heightHint;
        this.customBounds = customBounds;

        initPieceWithSize(context, id, image, left, top, originLeft, originTop, widthHint, heightHint);
    }

	private void initPiece(Context context, String id, Bitmap image, int left, int top, int originLeft, int originTop) {
		pieceBitmap = image;
		pieceIds = id;
		this.left = left;
		this.top = top;

		groupId = -1;
		width = pieceBitmap.getWidth();
		height = pieceBitmap.getHeight();
		locked = false;

		edge = false;

		originRect = new Rect();
		originRect.left = originLeft;
		originRect.top = originTop;
		originRect.right = originLeft + width;
		originRect.bottom = originTop + height;

		unionRect = new Rect();
		unionRect.left = originLeft;
		unionRect.top = originTop;
		unionRect.right = originLeft + width;
		unionRect.bottom = originTop + height;

		// Adding 0.5 before the cast rounds the non-negative dimension to the nearest pixel, e.g.
		// 19.6 becomes 20. minTouchSize below is truncated instead.
		overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
		touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
		snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);


		// Thickness of the floating drag shadow
		dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);

		// Thickness of the stationary drop shadow
		shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);

		// Smallest size at which a piece can be touched accurately
		minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

		// With minTouchSize 150, this gives 120 on large screens and 60 otherwise.
		neighborRange = AppLog.isLargeScreen(context) ? ((minTouchSize * 4) / 5) : ((minTouchSize * 2) / 5);

		highlightBitmap = AppLog.getHighlightBitmap(context);
		highlightBitmapEdge = AppLog.getHighlightBitmapEdge(context);

		// Limit the snap threshold to half the piece size
		if (snapThreshold > Math.max(width, height)/2) {
			// The snap radius may never exceed half the larger side. A 200x120 piece is limited to
			// 100.
			snapThreshold = Math.max(width,height)/2;
		}
	}

	// Like initPiece, but with the size given instead of taken from the bitmap
	private void initPieceWithSize(Context context, String id, Bitmap image, int left, int top, int originLeft, int originTop, int widthHint, int heightHint) {
		pieceBitmap = image;
		pieceIds = id;
		this.left = left;
		this.top = top;

		groupId = -1;

		this.width = widthHint;
		this.height = heightHint;

		locked = false;

		edge = false;

		originRect = new Rect();
		originRect.left = originLeft;
		originRect.top = originTop;
		originRect.right = originLeft + width;
		originRect.bottom = originTop + height;

		unionRect = new Rect();
		unionRect.left = originLeft;
		unionRect.top = originTop;
		unionRect.right = originLeft + width;
		unionRect.bottom = originTop + height;

		overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
		touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
		snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);


		// Thickness of the floating drag shadow
		dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);

		// Thickness of the stationary drop shadow
		shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);

		// Smallest size at which a piece can be touched accurately
		minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

		// With minTouchSize 150, this gives 105 on large screens and 52 otherwise.
		neighborRange = AppLog.isLargeScreen(context) ? ((minTouchSize * 14) / 20) : ((minTouchSize * 7) / 20);

		highlightBitmap = AppLog.getHighlightBitmap(context);
		highlightBitmapEdge = AppLog.getHighlightBitmapEdge(context);

		// Limit the snap threshold to half the piece size
		if (snapThreshold > Math.max(width, height)/2) {
			snapThreshold = Math.max(width,height)/2;
		}
	}

	public String getIds() {
		return pieceIds;
	}
	
	public ArrayList getIdList() {
		// LinkedHashSet keeps first-seen order and drops duplicates. Non-numeric parts are
		// skipped, so "3|x|3|7" gives [3, 7]. A null or blank ID string gives an empty list.
		Set<Integer> intIds = new LinkedHashSet<Integer>();
		
		if (getIds() != null && !getIds().trim().isEmpty()) {
			for (String id :getIds().split("\\|")) {
				try {
					int intId = Integer.parseInt(id.trim());
					intIds.add(intId);
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		
		return new ArrayList<>(intIds);
	}
	
	// Returns the origin rectangle that was given to the PuzzlePiece from the puzzle (or parent), unless a custom rectangle was set
	public Rect getDrawRect() {
		// The live rect is returned, and rotate changes it in place.
		if (customBounds != null) {
			return customBounds;
		} else {
			return originRect;
		}
	}

	private boolean isOpaqueAt(int x, int y) {
		// Converts piece coordinates into bitmap pixels when the bitmap is drawn at a different
		// size. A 400 px bitmap shown 200 wide gives factor 2, so x 50 reads pixel 100.
		float wScalingFactor = (float) getPieceBitmap().getWidth() / width;
		float hScalingFactor = (float) getPieceBitmap().getHeight() / height;

		int bmapX = Math.round(wScalingFactor * x);
		int bmapY = Math.round(hScalingFactor * y);

		if (bmapX > -1 && bmapX < getPieceBitmap().getWidth() && bmapY > -1 && bmapY < getPieceBitmap().getHeight()) {
			// Any alpha above 0 counts as opaque, including faint antialiased edges. Points
			// outside the bitmap count as transparent.
			int pixelAlpha = (Color.alpha(getPieceBitmap().getPixel(bmapX, bmapY)));
			return pixelAlpha > 0;
		} else {
			return false;
		}
	}

	// Checks if the touch point or any of its eight neighbours at the given radius overlap visible parts of the bitmap
	private boolean isTouchWithin(int centerX, int centerY, int radius, float scalingFactor) {
		boolean match = false;

		// We cannot compare a null or recycled bitmap
		if (getPieceBitmap() != null && !getPieceBitmap().isRecycled()) {

			Rect bounds = getBounds();
			Rect touchBounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);

			// Leniency helper for especially small pieces, to give them a 'touch area'
			if  (touchBounds.width() * scalingFactor < minTouchSize || touchBounds.height() * scalingFactor < minTouchSize) {
				// For pieces smaller than minTouchSize on screen, the negative difference halved
				// expands the rect. A 100 px piece at scale 1 with minTouchSize 150 gets -25 on
				// each side and becomes 150 wide. A side already large enough is left alone.
				int widthDiff = (int) (touchBounds.width() * scalingFactor) - minTouchSize;
				int heightDiff = (int) (touchBounds.height() * scalingFactor) - minTouchSize;
				if (widthDiff > 0) { widthDiff = 0; }
				if (heightDiff > 0) { heightDiff = 0; }

				touchBounds.inset (widthDiff / 2, heightDiff / 2);
			}

			// Negative insets expand the rectangle.
			touchBounds.inset(-radius / 2,-radius / 2);

			// Are we inside the expanded bounds of the puzzle piece?
			if (touchBounds.contains(centerX, centerY)) {

				// Relative to the top-left of the bitmap
				int localX = centerX - left;
				// Touch points are in board coordinates. isOpaqueAt expects coordinates relative
				// to the piece's top-left.
				int localY = centerY - top;

				// The centre is tried first, then four straight and four diagonal points at the
				// full radius. The first opaque pixel ends the search.
				match = isOpaqueAt(localX, localY);
				if (!match) { match = isOpaqueAt(localX + radius, localY); }
				if (!match) { match = isOpaqueAt(localX, localY + radius); }
				if (!match) { match = isOpaqueAt(localX - radius, localY); }
				if (!match) { match = isOpaqueAt(localX, localY - radius); }
				
				if (!match) { match = isOpaqueAt(localX - radius, localY - radius); }
				if (!match) { match = isOpaqueAt(localX + radius, localY - radius); }
				if (!match) { match = isOpaqueAt(localX - radius, localY + radius); }
				if (!match) { match = isOpaqueAt(localX + radius, localY + radius); }
			}
		}

		return match;
	}
	
	// Should be called once the Left/Top is changed so the bounding areas are also updated
	private void refreshBounds() {
		getBounds();
	}
	
	// Gets the actual position of the puzzle piece within the board.
	public Rect getBounds()
	{
		// One Rect instance is reused for every call, so a caller that keeps the returned rect
		// sees it change on the next call.
		if (clampedBounds == null) { clampedBounds = new Rect(); }

		// Clamping writes back into left and top, so each call to getBounds also corrects the
		// stored position. refreshBounds, drop, alignWith and rotate rely on this side effect.
		if (left < 0) { left = 0; }
		if (top < 0) { top = 0; }
	
		// If the puzzle piece have a drawn size that is too close to the board edge, shift it inside
		if (left + width > boardWidth && boardWidth > 0) { left = boardWidth - width; }
		if (top + height > boardHeight && boardHeight > 0) { top = boardHeight - height; }

		clampedBounds.left = left;
		clampedBounds.top = top;
		clampedBounds.right = left + width;
		clampedBounds.bottom = top + height;

		return clampedBounds;
	}

	private int centerDistance(Rect myRect, Rect theirRect)
	{
		int xDiff = Math.abs(myRect.centerX() - theirRect.centerX());
		int yDiff = Math.abs(myRect.centerY() - theirRect.centerY());
		// Euclidean distance, truncated to an int. For example, dx 30 and dy 40 give 50.
		return (int) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}
	
	// Rotate the image and the metadata to match
	private void rotate(int degrees) {
        // Locked pieces never rotate, and only quarter turns of 90, 180 or 270 are applied. Any
        // other value is ignored. When angle starts within 0..359, one subtraction keeps it there,
        // e.g. 270 + 180 = 450 becomes 90.
        if (isLocked()) { return; }
        
		// Only quarter turns are allowed
		if (degrees == 90 || degrees == 180 || degrees == 270) {
			
			// Keep track of the angle for later re-imaging
			angle += degrees;
			if (angle >= 360) { angle = angle - 360; }
			
			Matrix matrix = new Matrix();
			
			// Move the display rect, then the central Left+Top combination
			Rect boundsRect = getBounds();
			// Turning the bounds about their own centre keeps the piece centred while width and
			// height swap. A 200x100 piece at (0,0) becomes 100x200 at left 50, top -50, before
			// getBounds clamps it.
			matrix.setRotate(degrees, boundsRect.exactCenterX(), boundsRect.exactCenterY());

			RectF rotatedBoundsRectF	= new RectF(boundsRect);
			matrix.mapRect(rotatedBoundsRectF);
			top = (int) rotatedBoundsRectF.top;
			left = (int) rotatedBoundsRectF.left;

			// Rotate the displayed image
			pieceBitmap = AppLog.rotateBitmap(getPieceBitmap(), degrees);

			// Adjust the rectangle's width and height if it was a 90-degree turn
			if (degrees == 90 || degrees == 270) {
				int oldWidth = width;
				width = height;
				height = oldWidth;
			}

			// Rotate the original pixel coordinate dimensions
			matrix.setRotate(degrees, 0, 0);
			RectF originRectRectF = new RectF(getOriginRect());
			matrix.mapRect(originRectRectF);
			originRectRectF.round(getOriginRect());

			// Rotate any custom bounding rect
			if (customBounds != null) {
				matrix.setRotate(degrees, 0, 0);
				RectF customBoundsRectF	= new RectF(customBounds);
				matrix.mapRect(customBoundsRectF);
				customBoundsRectF.round(customBounds);
			}			

			// Pulls the rotated position back onto the board. The cached alpha mask is then
			// discarded, because it matches the old orientation. The draw methods rebuild it on
			// demand.
			getBounds();

			// The rotated image needs a new shadow
			recycleShadow(true);
		}
	}

	private void recycleBitmap(boolean free) {
		if (pieceBitmap != null) {
			if (free) {
				pieceBitmap.recycle();
			}
			pieceBitmap = null;
		}
	}

	// The piece's correct position in the puzzle
	public Rect getOriginRect()
	{
		return originRect;
	}

	private Rect clampedBounds;

	public void unionWith(Rect myBounds, Rect newBounds) {
		// Replaces unionRect with the box around the two given rects. Its earlier contents are not
		// included.
		unionRect.left = Math.min(myBounds.left, newBounds.left);
		unionRect.top = Math.min(myBounds.top, newBounds.top);
		unionRect.right = Math.max(myBounds.right, newBounds.right);
		unionRect.bottom = Math.max(myBounds.bottom, newBounds.bottom);
	}

	public Rect getUnionRect() {
		return unionRect;
	}

	public void snapToOrigin() {
		// unionRect starts equal to originRect, so this first moves a piece to its correct spot.
		top = getUnionRect().top;
		left = getUnionRect().left;
		refreshBounds();
	}


	public void alignWith(PuzzlePiece matchingTarget) {
		// Same displacement rule as in canMergeWith: this piece is moved by the target's offset
		// from its origin.
		Rect targetBounds = matchingTarget.getBounds();
		Rect targetOrigin = matchingTarget.getOriginRect();
		
		// Move the joining edge by how much the target is out of the matching position from its origin
		left = getOriginRect().left - (targetOrigin.left- targetBounds.left);
		top = getOriginRect().top- (targetOrigin.top- targetBounds.top);
		refreshBounds();
	}

	public int getBoardWidth() {
		return boardWidth;
	}

	public int getBoardHeight() {
		return boardHeight;
	}

	public void startPulse(int duration) {
		if (pulseTransformation == null) { pulseTransformation = new Transformation(); }
		if (pulseAnimation == null) { pulseAnimation = new AlphaAnimation(1, 0); }

		pulseAnimation.setDuration(duration);
		pulseAnimation.start();
		
		// Prime the transformation for the first frame
		pulseAnimation.getTransformation(System.currentTimeMillis(), pulseTransformation);
	}

	public void startFadeIn(int duration, PuzzlePiece touchPiece) {
		// Only highlight if the two pieces overlap
		if (intersectRect.setIntersect(getBounds(), touchPiece.getBounds())) {
			// intersectRect now holds the overlap in board coordinates. drawHighlight reads it on
			// every frame. Without an overlap, no animation starts and draw keeps the plain
			// shadow.
			adjacentRects = findAdjacentRects(intersectRect);

			if (fadeInTransformation == null) { fadeInTransformation = new Transformation(); }
			if (fadeInAnimation == null){ fadeInAnimation = new AlphaAnimation(0, 1); }

			fadeInAnimation.setDuration(duration);
			goldHighlight = true;
			fadeInAnimation.start();

			// Prime the transformation for the first frame
			fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
		}
	}

	public int getDragOffsetX() {
		return dragOffsetX;
	}

	public void startFadeInPlain(int duration, PuzzlePiece touchPiece) {
		// Only highlight if the two pieces overlap
		if (intersectRect.setIntersect(getBounds(), touchPiece.getBounds())) {
			adjacentRects = findAdjacentRects(intersectRect);

			if (fadeInTransformation == null) { fadeInTransformation = new Transformation(); }
			if (fadeInAnimation == null){ fadeInAnimation = new AlphaAnimation(0, 1); }

			fadeInAnimation.setDuration(duration);
			goldHighlight = false;
			fadeInAnimation.start();

			// Prime the transformation for the first frame
			fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
		}
	}

	public int getDragOffsetY() {
		return dragOffsetY;
	}

	public void startMove(int duration, float xDest, float yDest, boolean fadeIn) {
		targetX = xDest;
		targetY = yDest;

		if (moveTransformation == null) { moveTransformation = new Transformation(); }
		
		if (!fadeIn) {
			// A new animation is created on each call, so any listener from an earlier move is
			// dropped.
			moveAnimation = new AlphaAnimation(1, 0);
		} else {
			moveAnimation = new AlphaAnimation(0, 1);
		}
		
		moveAnimation.setDuration(duration);
		moveAnimation.setAnimationListener(null);
		moveAnimation.start();

		// Prime the transformation for the first frame
		moveAnimation.getTransformation(System.currentTimeMillis(), moveTransformation);
	}

	public void startMoveWithListener(int duration, float xDest, float yDest, boolean fadeIn, Animation.AnimationListener listener) {
		startMove(duration, xDest, yDest, fadeIn);
		// Replaces the null listener set by startMove. It is attached after start but before any
		// frame has ended.
		moveAnimation.setAnimationListener(listener);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ids", pieceIds);
		json.put("locked", locked);
		json.put("left", left);
		json.put("top", top);
		json.put("angle", angle);
		return json;
	}
	
	public void revalidateLock() {
		if (locked) {
			if (isEdge() && isInSnapArea()) {
				locked = true;
			} else {
				locked = false;
				AppLog.log("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:" + getIds());
			}
		}
	}
	
    // Returns the number of ID components (1|6 == 2 IDs)
    public int countIds() {
    	int count = 0;
    	
    	// Empty parts are not counted, so "1||6" gives 2.
    	String ids[] = getIds().split("\\|");
    	for (String id : ids) {
    		if (id != null && id.length() > 0) {
    			count++;
    		}
    	}
    	
    	return count;
    }

    private Rect inflateRect(Rect rect, int pixels) {
		Rect newRect = new Rect();
		newRect.left = rect.left - pixels;
		newRect.top = rect.top - pixels;
		newRect.right = rect.right + pixels;
		newRect.bottom = rect.bottom + pixels;
		
		return newRect;
	}
    
    /*
     * Returns the highlight areas around the overlap of two pieces: for joined pieces up to one area on each side
     * where the piece is opaque, followed by the central area itself.
     */
    private ArrayList findAdjacentRects(Rect touchRect) {
    	ArrayList rects = new ArrayList();
	
    	try {
	        boolean showAdjacentLocations = AppLog.isAdjacentHintEnabled();
	        
	        // With hints off or no overlap, the list is empty and no arrows are drawn. On an
	        // exception, whatever was collected so far is returned.
	        if (touchRect != null && showAdjacentLocations) {
				// Example with neighborRange 60 and snapThreshold 100: showDistance is 50. A
				// 80x200 overlap then gives trackPixels 40 and an 80x80 clip square on the
				// overlap's centre.
				int showDistance = Math.min(neighborRange, snapThreshold / 2);

				int halfSmallerSide = Math.min(touchRect.width(), touchRect.height()) / 2;
				int biggerSide = Math.max(touchRect.width(), touchRect.height());
				
                int trackPixels = Math.min(halfSmallerSide, showDistance);

                Rect clipRect = new Rect(touchRect.centerX() - trackPixels, touchRect.centerY() - trackPixels,
                                             touchRect.centerX() + trackPixels, touchRect.centerY() + trackPixels);

				Rect rectLeft = new Rect(clipRect);
				Rect rectRight = new Rect(clipRect);
				Rect rectTop = new Rect(clipRect);
				Rect rectBottom = new Rect(clipRect);
				Rect rectTopLeft = new Rect(clipRect);
				Rect rectTopRight = new Rect(clipRect);
				Rect rectBottomRight = new Rect(clipRect);
				Rect rectBottomLeft = new Rect(clipRect);

				// The eight candidates sit one clip square away from the centre square in each
				// direction.
				rectLeft.offset(-1 * clipRect.width(), 0);
				rectRight.offset(clipRect.width(), 0);
				rectTop.offset(0, -1 * clipRect.height());
				rectBottom.offset(0, clipRect.height());
				rectTopLeft.offset(-1 * clipRect.width(), -1 * clipRect.height());
				rectTopRight.offset(clipRect.width(), -1 * clipRect.height());
				rectBottomRight.offset(clipRect.width(), clipRect.height());
				rectBottomLeft.offset(-1 * clipRect.width(), clipRect.height());

				// The rects are in board coordinates; isOpaqueAt takes them relative to the
				// piece's top-left. Side areas are only considered for joined pieces. With
				// minTouchSize 150, that needs a larger overlap side above 225. Top and bottom
				// become candidates above 300.
				if (getIds().split("\\|").length > 1 && biggerSide > minTouchSize * 3 / 2) {
					// It's a multi-selection and the overlap is large enough to show side areas

					if (isOpaqueAt(rectTopLeft.centerX() - left, rectTopLeft.centerY() - top)) {
						rects.add(rectTopLeft);
					} else if (isOpaqueAt(rectLeft.centerX() - left, rectLeft.centerY() - top)) {
						rects.add(rectLeft);
					} else if (isOpaqueAt(rectBottomLeft.centerX() - left, rectBottomLeft.centerY() - top)) {
						rects.add(rectBottomLeft);
					} else if (biggerSide > minTouchSize * 2 && isOpaqueAt(rectTop.centerX() - left, rectTop.centerY() - top)) {
						rects.add(rectTop);
					}

					if (isOpaqueAt(rectBottomRight.centerX() - left, rectBottomRight.centerY() - top)) {
						rects.add(rectBottomRight);
					} else if (isOpaqueAt(rectRight.centerX() - left, rectRight.centerY() - top)) {
						rects.add(rectRight);
					} else if (isOpaqueAt(rectTopRight.centerX() - left, rectTopRight.centerY() - top)) {
						rects.add(rectTopRight);
					} else if (biggerSide > minTouchSize * 2 && isOpaqueAt(rectBottom.centerX() - left, rectBottom.centerY() - top)) {
						rects.add(rectBottom);
					}

					// Side areas are kept only when one was found on each side, unless the overlap
					// side is at least 375 with minTouchSize 150.
					if (rects.size() != 2 && biggerSide < minTouchSize * 5 / 2) {
						rects.clear();
					}
				}

			    // The central area always comes last, after any side areas.
			    rects.add(clipRect);
			}
        } catch (Exception e ) {
    		AppLog.logException(e);
    	}
        
	return rects;
	}
}
