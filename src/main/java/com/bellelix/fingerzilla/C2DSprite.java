/*
 * A cocos2d sprite that is built from a definition dictionary. initFromDefinition resolves the
 * "image" entry to a sprite frame, which may mean a random pick or a chain through named
 * definitions. It then applies opacity, anchor, rotation, color, scale, flip, an optional particle
 * child and animation frames. Color and opacity changes reach C2DSprite children when the
 * color-children flag is set. Position changes and dirty transforms refresh a cached world
 * position, which visit reads to skip off-screen sprites when culling is on. init and finalize
 * keep a static count of instances, and a nested per-thread holder pools these sprites.
 */
package com.bellelix.fingerzilla;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRotateTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.pool.ObjectPool;
import org.cocos2d.utils.pool.OneClassPool;

class C2DSprite extends CCSprite implements DefsManager.CreateableFromDefinition
{

  /**
   * Raised in init and lowered in finalize, so it counts sprites initialised and not yet
   * collected.
   */
  static int s_nSpriteCount = 0;
  static final String ENTRY_SPRITE_ROTATION = "rotation";
  /**
   * Set as the last step of initFromDefinition; playAnimation reads "interval time" from it, and
   * animation frames only exist after that method has run.
   */
  Dictionary m_dictDef;
  String m_strDefinition;
  ArrayList<CCSpriteFrame> m_aAnimationFrames;
  /**
   * hitTest checks these before the sprite's own rectangle, and a hit on any attachment counts as
   * a hit on this sprite.
   */
  Vector<C2DSprite> m_aAttachments;
  Vector<C2DSprite> m_aDecals;
  /**
   * When true, setColor, setOpacity and setColorChildren also apply to C2DSprite children.
   */
  boolean m_fColorChidren;
  /**
   * Boxed so that null means never set; setOpacity forces opacity 0 only when this is true.
   */
  Boolean m_fHidden;
  CCLabel m_label;
  String m_strSubObjectTag;
  float m_flScaleDefault;
  boolean m_fIconOnly;
  ccColor3B m_colorDefault;
  boolean m_fAliasTexture;
  ccColor3B m_colorText;
  boolean labelVisible;
  boolean m_fUseCulling = false;
  /**
   * Stays null until the first position change or dirty transform; while it is null, visit draws
   * without culling.
   */
  CGPoint m_positionInWorldCached;
  float m_flParticleRotation;
  CCParticleSystem m_particleSystem;
  /**
   * Used by hitTest in place of the content size only when its width is above zero.
   */
  CGSize m_sizeHitTestOverride;

  public static void incrementSpriteCount()
  {
    s_nSpriteCount++;
  }

  public static void decrementSpriteCount()
  {
    s_nSpriteCount--;
  }

  public static int getSpriteCount()
  {
    return s_nSpriteCount;
  }

  public C2DSprite()
  {
  }

  public C2DSprite(String strSpriteFrameName)
  {
    super(strSpriteFrameName);
  }

  public C2DSprite(String strSpriteFrameName, boolean isFrame)
  {
    super(strSpriteFrameName, isFrame);
  }

  public C2DSprite(CCSpriteFrame frame)
  {
    super(frame);
  }

  public C2DSprite(CCTexture2D texture)
  {
    super(texture);
  }

  /**
   * An "image" string is used directly, an array yields a random entry, and any other type throws.
   * If the chosen name is itself a definition, the method recurses on it, so a chain of
   * definitions ends at a sprite frame cache lookup; a missing frame is logged and null is
   * returned.
   */
  static CCSpriteFrame getSpriteFrameFromDefinition(Dictionary dict)
  {
    CCSpriteFrame spriteFrame;
    String strImage;
    Object image = dict.getObject("image");
    if (image instanceof String)
      strImage = (String) image;
    else if (image instanceof ArrayList)
    {
      ArrayList<String> array = (ArrayList) image;
      // Math.random() lies in [0,1), so with 3 entries the product lies in [0,3) and truncates to
      // 0, 1 or 2, each equally likely.
      int n = (int) (Math.random() * array.size());
      strImage = array.get(n);
    }
    else
    {
      throw new RuntimeException();
    }
    Dictionary dictReference = DefsManager.getDefByName(strImage);
    if (dictReference != null)
    {
      spriteFrame = C2DSprite.getSpriteFrameFromDefinition(dictReference);
    }
    else
    {
      spriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(strImage);
      if (spriteFrame == null)
        Log.e("FZ", "null Frame: " + strImage);
    }
    return spriteFrame;
  }

  public void initFromDefinition(Dictionary dict)
  {
    // Keys that are absent keep the sprite's current value or the default given in each lookup.
    CCSpriteFrame spriteFrame = getSpriteFrameFromDefinition(dict);
    init(spriteFrame);
    Dictionary dictAttachment = dict.getDictionary("attachment");
    if (dictAttachment != null)
      Log.d("FZ", "C2DSprite - Need to implement createAttachment.");
    Dictionary dictDecal = dict.getDictionary("decal");
    if (dictDecal != null)
      Log.d("FZ", "C2DSprite - Need to implement createDecal.");
    // opacity
    int nOpacity = dict.getInt("opacity", getOpacity());
    // An opacity of 0 marks the sprite hidden before setOpacity runs, so this call and every later
    // setOpacity yield 0, since nothing here clears the flag.
    if (nOpacity == 0)
    {
      m_fHidden = true;
    }
    setOpacity(nOpacity);
    // anchor
    String strAnchor = dict.getString("anchor", null);
    if (strAnchor != null)
    {
      CGPoint ptAnchor = CGPoint.fromString(strAnchor);
      setAnchorPoint(ptAnchor);
    }
    // rotation
    setRotation(dict.getFloat("rotation", getRotation()));
    // Set before the color step so that the setColor override below already sees the flag.
    setColorChildren(dict.getBoolean("color children", false));
    String strColor = dict.getString("color", null);
    if (strColor != null)
    {
      Log.d("FZ", "C2DSprite - Need to implement getColor.");
      ccColor3B colorStart = UtilityManager.getColor(strColor);
      setColor(colorStart);
    }
    // scale
    float flScale = dict.getFloat("scale", 1.0f);
    float flPhoneScale = dict.getFloat("phone scale", 0.0f);
    // A phone scale above 0.0001 wins: scale 2 with phone scale 1.5 gives 1.5. A result of 0 or
    // less is skipped, leaving the current scale.
    if (flPhoneScale > 0.0001f)
      flScale = flPhoneScale;
    if (flScale > 0.0f)
      setScale(flScale);
    // flip
    boolean fFlipX = dict.getBoolean("flip x", false);
    // Placed after the scale step, so the negation flips the final X scale; a later setScale would
    // undo the mirror.
    if (fFlipX)
      setScaleX(scaleX_ * -1.0f);
    // particle
    String strParticle = dict.getString("particle", null);
    if (strParticle != null && strParticle.length() > 0)
    {
      boolean fParticleOnly = dict.getBoolean("particle only", false);
      String strAnchorParticle = dict.getString("particle anchor", null);
      // The default anchor is bottom centre. The particle sits at content size times anchor, so
      // 100x40 content gives (50, 0).
      CGPoint ptParticleAnchor = CGPoint.make(0.5f, 0.0f);
      if (strAnchorParticle != null)
        ptParticleAnchor = CGPoint.fromString(strAnchorParticle);
      int nZOffset = dict.getInt("particle z offset", 0);
      m_flParticleRotation = dict.getFloat("particle rotation", 0.0f);
      m_particleSystem = CCParticleSystem.particleWithFile(strParticle);
      addChild(m_particleSystem, nZOffset);
      CGSize size = getContentSize();
      m_particleSystem.setPosition(size.width * ptParticleAnchor.x, size.height * ptParticleAnchor.y);
      m_particleSystem.setRotation(m_flParticleRotation);
      // Only the sprite's own image is hidden. The particle system is not a C2DSprite, so opacity
      // propagation never reaches it and it stays visible.
      if (fParticleOnly)
      {
        setOpacity(0);
      }
    }
    // animation
    ArrayList<String> alFrames = dict.getStringArray("animation");
    // Frames missing from the cache are logged and skipped, so the list may be shorter than the
    // array or empty; playAnimation does nothing with an empty list.
    if (alFrames != null)
    {
      int nCount = alFrames.size();
      m_aAnimationFrames = new ArrayList(nCount);
      for (String strFrame : alFrames)
      {
        CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(strFrame);
        if (frame == null)
          Log.e("FZ", "C2DSprite -- invalid frame for animation.");
        else
          m_aAnimationFrames.add(frame);
      }
    }
    m_dictDef = dict;
  }

  @Override
  protected void init()
  {
    // Every initialised sprite is counted here, and the default scale 1 and white default color
    // are recorded.
    super.init();
    incrementSpriteCount();
    m_flScaleDefault = 1.0f;
    m_colorDefault = ccColor3B.ccc3(255, 255, 255);
  }

  @Override
  public void finalize()
  {
    try
    {
      // The count is lowered even if super.finalize throws, because the exception is caught first.
      super.finalize();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    decrementSpriteCount();
  }

  public void setColorChildren(boolean fColorChildren)
  {
    // Recurses through the whole tree of C2DSprite children; a child of another type and
    // everything below it are left unchanged.
    m_fColorChidren = fColorChildren;
    if (getChildren() != null)
    {
      for (CCNode nodeChild : getChildren())
      {
        if (nodeChild instanceof C2DSprite)
        {
          C2DSprite sprChild = (C2DSprite) nodeChild;
          sprChild.setColorChildren(fColorChildren);
        }
      }
    }
  }

  /** kill the sprite
   */
  public void suicideC2DSprite()
  {
    // Removes the sprite from its parent with cleanup, so it needs a parent. scream and
    // screamDiagonally call this by name through CCCallFunc as their last action, so renaming it
    // breaks them.
    CCNode nodeParent = getParent();
    nodeParent.removeChild(this, true);
  }

  @Override
  public void cleanup()
  {
    // The frame list is dropped before the base cleanup runs; playAnimation then does nothing,
    // because it checks for null.
    if (m_aAnimationFrames != null)
    {
      m_aAnimationFrames.clear();
      m_aAnimationFrames = null;
    }
    super.cleanup();
  }

  /** Checks whether the touch hits this sprite or one of its attachments.
   */
  boolean hitTest(MotionEvent event)
  {
    // Rejects the touch if there is no parent, if the parent layer has touch disabled, or if the
    // parent is hidden or not running.
    CCNode nodeParent = this.getParent();
    if (nodeParent == null)
      return false;
    if (nodeParent instanceof CCLayer)
    {
      CCLayer layParent = (CCLayer) this.getParent();
      if (layParent.isTouchEnabled() == false)
      {
        return false;
      }
    }
    if (nodeParent.getVisible() == false || nodeParent.isRunning() == false)
    {
      return false;
    }
    CGSize szContent;
    if (m_sizeHitTestOverride != null && m_sizeHitTestOverride.width > 0)
      szContent = m_sizeHitTestOverride;
    else
      szContent = getContentSize();
    // The rectangle starts at the anchor's world position minus size times anchor. With anchor
    // (0.5,0.5), size 100x50 and anchor at world (200,300), the origin is (150,275). It is
    // axis-aligned and uses the size as is.
    CGPoint ptOrigin = convertToWorldSpaceAR(0, 0);
    CGPoint ptAnchor = getAnchorPoint();
    ptOrigin.x -= szContent.width * ptAnchor.x;
    ptOrigin.y -= szContent.height * ptAnchor.y;
    CGRect rectBounding = CGRect.make(ptOrigin.x, ptOrigin.y, szContent.width, szContent.height);
    CGPoint Position = CGPoint.make(event.getX(), event.getY());
    // Touch coordinates come in view space with y pointing down, and the director converts them to
    // GL space so they match the world rectangle.
    Position = CCDirector.sharedDirector().convertToGL(Position);
    if (m_aAttachments != null)
    {
      Log.d("FZ", "C2DSprite -- doesn't know about Body yet.");
      for (C2DSprite attached : m_aAttachments)
      {
        if (attached != null)
        {
          if (attached.hitTest(event) == true)
          {
            return true;
          }
        }
      }
    }
    return CGRect.containsPoint(rectBounding, Position);
  }

  void playAnimation(boolean fPlayForever)
  {
    if (m_aAnimationFrames != null && m_aAnimationFrames.size() > 0)
    {
      // The default delay is 1/15 s per frame. A positive "interval time" spreads that total over
      // all frames: 1.2 s and 8 frames give 0.15 s each.
      float flFrameRate = 0.06666667f;
      float flPlayTime = m_dictDef.getFloat("interval time", 0.0f);
      if (flPlayTime > 0.0f)
        flFrameRate = flPlayTime / m_aAnimationFrames.size();
      CCAnimation animMixed = CCAnimation.animation("spriteAnim", flFrameRate, m_aAnimationFrames);
      if (fPlayForever == false)
      {
        // A single run passes true, which restores the original frame when the animation ends; the
        // repeating version skips the restore.
        runAction(CCAnimate.action(animMixed, true));
      }
      else
      {
        CCAnimate animate = CCAnimate.action(animMixed, false);
        runAction(CCRepeatForever.action(animate));
      }
    }
  }

  void playAnimationForever()
  {
    playAnimation(true);
  }

  void setHitTestOverrideSize(CGSize size)
  {
    // Copies the width and height into a new size, so later changes to the caller's object have no
    // effect.
    m_sizeHitTestOverride = CGSize.make(size.width, size.height);
  }

  public void setAllowAliasing(boolean fFlag)
  {
    m_fAliasTexture = fFlag;
  }

  CCLabel setText(String strText, CGPoint Position)
  {
    return setText(strText, Position, CCLabel.TextAlignment.LEFT);
  }

  CCLabel setText(String strText, CGPoint Position, CCLabel.TextAlignment alignment)
  {
    // Any earlier label is removed first, so the sprite holds at most one label from this method.
    if (m_label != null)
    {
      removeChild(m_label, true);
    }
    float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
    // The label box matches the sprite's content size, and the font size is scaled for the device.
    m_label = CCLabel.makeLabel(strText, getContentSize(), alignment, UtilityManager.getDefaultFontCachedFast(), MainActivity.DEFAULT_FONT_SIZE * flScaleAdjust);
    // Uses the text color at the time of this call, so setTextColor must come first to take
    // effect.
    m_label.setColor(m_colorText);
    // A zero anchor makes Position the label's lower-left corner in the sprite's own coordinates.
    m_label.setAnchorPoint(CGPoint.ccp(0, 0));
    m_label.setPosition(Position);
    addChild(m_label);
    return m_label;
  }

  void setTextColor(ccColor3B color)
  {
    m_colorText = color;
  }
  void setLabelVisible(boolean fVisible)
  {
    // Needs a label from setText first; it changes the label's opacity, not its visibility.
    labelVisible = fVisible;
    if(labelVisible){
      m_label.setOpacity(255);
    }else{
      m_label.setOpacity(0);
    }
  }

  public void scream(float flY)
  {
    float flDuration = 0.8f;
    float flDelay = 1.0f;
    scream(flY, 1.0f, flDuration, flDelay);
  }
  
  void scream(float flY, float flScale, float flDuration, float flDelay){
     
    // Starts invisible at scale 0. Over flDuration it grows, fades in and moves to the horizontal
    // centre of SCREEN_MINOR at flY. It then holds for flDelay, shrinks to 90% while fading out,
    // and removes itself. With the defaults that is 0.8 + 1.0 + 0.8 = 2.6 s.
    setScale(0);
    setOpacity(0);
    CCFiniteTimeAction actionGrow = CCScaleTo.action(flDuration, flScale);
    CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flDuration);
    CCFiniteTimeAction actionMoveTo = CCMoveTo.action(flDuration, CGPoint.ccp(MainActivity.SCREEN_MINOR * 0.5f, flY));
    CCFiniteTimeAction actionFirst = CCSpawn.actions(actionGrow, actionFadeIn, actionMoveTo);
    CCFiniteTimeAction actionDelay = CCDelayTime.action(flDelay);
    CCFiniteTimeAction actionShrink = CCScaleTo.action(flDuration, 0.9f * flScale);
    CCFiniteTimeAction actionFadeOut = CCFadeOut.action(flDuration);
    CCFiniteTimeAction actionLast = CCSpawn.actions(actionShrink, actionFadeOut);

    CCFiniteTimeAction animateDie = CCCallFunc.action(this, "suicideC2DSprite");
    runAction(CCSequence.actions(actionFirst, actionDelay, actionLast, animateDie));
  }

  public void screamDiagonally(float flY, float flX){
     
    float flSpeed = 0.5f;
    float flDelay = 1.0f;
    // Scale is relative to a 640-wide layout: a SCREEN_MINOR of 1080 gives 1.6875.
    float flScaleX = MainActivity.SCREEN_MINOR / 640.0f;
    float flDiffX = flX - MainActivity.SCREEN_MINOR * 0.5f;
    // With flX exactly at the centre this is 0/0, which is NaN, and casting NaN to int gives 0, so
    // the rotation is 0 instead of ±45.
    int nSign = (int)(flDiffX / Math.abs(flDiffX)); // sign of the offset from the screen center
    setScale(0);
    setOpacity(0);
    CCFiniteTimeAction actionGrow = CCScaleTo.action(flSpeed, 1.0f * flScaleX);
    CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flSpeed);
    CCFiniteTimeAction actionMoveTo = CCMoveTo.action(flSpeed, CGPoint.ccp(flX, flY));
    CCFiniteTimeAction actionRotate = CCRotateTo.action(flSpeed, nSign * 45);
    CCFiniteTimeAction actionFirst = CCSpawn.actions(actionGrow, actionFadeIn, actionMoveTo, actionRotate);
    CCFiniteTimeAction actionDelay = CCDelayTime.action(flDelay);
    CCFiniteTimeAction actionShrink = CCScaleTo.action(flSpeed, 0.9f * flScaleX);
    CCFiniteTimeAction actionFadeOut = CCFadeOut.action(flSpeed);
    CCFiniteTimeAction actionLast = CCSpawn.actions(actionShrink, actionFadeOut);

    CCFiniteTimeAction animateDie = CCCallFunc.action(this, "suicideC2DSprite");
    runAction(CCSequence.actions(actionFirst, actionDelay, actionLast, animateDie));
  }
 
  CGRect recursiveBoundingBox()
  {
    // Joins the sprite's world rectangle with those of its direct children, then maps the union
    // back into node space. Every child must be a C2DSprite or the cast fails. The rect object is
    // reused for each child.
    CGRect rect = new CGRect();
    rect.origin = CGPoint.ccp(0, 0);
    rect.size = getContentSize();
    CGRect rectNew = CGRect.applyAffineTransform(rect, nodeToWorldTransform());
    if (getChildren() != null)
    for (CCNode nodeChild : getChildren())
    {
      C2DSprite sprChild = (C2DSprite) nodeChild;
      CGRect rectA = rectNew;
      rect.origin = CGPoint.ccp(0, 0);
      rect.size = sprChild.getContentSize();
      CGRect rectB = CGRect.applyAffineTransform(rect, sprChild.nodeToWorldTransform());
      rectNew = UtilityManager.rectAddRect(rectA, rectB);
    }
    return CGRect.applyAffineTransform(rectNew, worldToNodeTransform());
  }

   public CGPoint getWorldPosition(){
   return convertToWorldSpaceAR(0, 0);
   }
  float getWorldRotation()
  {
    float rotation = getRotation();
    // Adds each ancestor's rotation and wraps after every step: 170 plus a parent's 30 gives 200,
    // which wraps to -160.
    for (CCNode p = parent_; p != null; p = p.getParent())
    {
      rotation += p.getRotation();
      // Keep the accumulated rotation within -180..180
      if (rotation >= 180)
        rotation -= 360;
      else if (rotation <= -180)
        rotation += 360;
    }
    return rotation;
  }

  float getWorldScale()
  {
    // Multiplies the scales of the ancestors only; the sprite's own scale is not included.
    float flScale = 1.0f;
    for (CCNode p = this.getParent(); p != null; p = p.getParent())
    {
      flScale *= p.getScale();
    }
    return flScale;
  }
  
  @Override
  public void setColor(ccColor3B color)
  {
    // Children are colored before the sprite itself, and only when the color-children flag is set.
    if (m_fColorChidren)
    {
      if (getChildren() != null)
      {
        for (CCNode nodeChild : getChildren())
        {
          if (nodeChild instanceof C2DSprite)
          {
            C2DSprite sprChild = (C2DSprite) nodeChild;
            sprChild.setColor(color);
          }
        }
      }
    }
    super.setColor(color);
  }

  public void updateWorldPositionCache()
  {
    m_positionInWorldCached = getWorldPosition();
  }

  @Override
  public void setPosition(float flX, float flY) {
    // Both setPosition overloads refresh the cache right after moving, so culling uses the new
    // world position.
    super.setPosition(flX, flY);
    updateWorldPositionCache();
  }

  @Override
  public void setPosition(CGPoint position) {
    super.setPosition(position);
    updateWorldPositionCache();
  }

  @Override
  public void transform(GL10 gl) {
    // The refresh happens only when the GL transform is marked dirty, and before super.transform
    // runs.
    if (isTransformGLDirty_) {updateWorldPositionCache();}
    super.transform(gl);
  }

  public void useCulling(boolean fFlag)
  {
    m_fUseCulling = fFlag;
  }

  public boolean isOnScreen(CGPoint position){
    // The screen is SCREEN_MINOR wide and SCREEN_MAJOR tall, with a margin of 30% of the width.
    // For width 720 the margin is 216, so a sprite 100 wide passes for x from -266 to 986. Below
    // the screen a full sprite height is allowed; above it only the margin applies.
    float flBufferZone = MainActivity.SCREEN_MINOR * 0.3f;
    CGSize size = getContentSize();
    float flWidth = size.width * scaleX_;
    float flHeight = size.height * scaleY_;
    if(position.x < -flBufferZone - flWidth/2.0f){
      return false;
    }else if(position.x > MainActivity.SCREEN_MINOR + flBufferZone + flWidth/2.0f){
      return false;
    }else if(position.y < -flBufferZone - flHeight){
      return false;
    }else if(position.y > MainActivity.SCREEN_MAJOR + flBufferZone){
      return false;
    }
    return true;
  }
  
  @Override
  public void visit(GL10 gl) {
    // A culled sprite returns before super.visit, so its children are skipped as well.
    if (m_fUseCulling){
      CGPoint position = m_positionInWorldCached;
      if (position != null && isOnScreen(position) == false) {
        return;
      }
    }
    super.visit(gl);
  }
  
  @Override
  public void draw(GL10 gl) {
    // Aliased filtering is switched on only for this draw and antialiasing is restored afterwards,
    // so other users of the same texture keep smooth filtering. A sprite with no texture draws
    // nothing.
    if (getTexture() != null) 
    {
      if (m_fAliasTexture){
        getTexture().setAliasTexParameters();
      }
      super.draw(gl);
      if (m_fAliasTexture){
        getTexture().setAntiAliasTexParameters();
      }
    }
  }
  
  public void setDefaultScale(float flScale){
    m_flScaleDefault = flScale;
    // Calls super.setScale directly and records the value as the default scale.
    super.setScale(flScale);
  }
  
  CGSize transformedSize(){
    CGSize size = getContentSize();
    // Uses the signed scales, so a sprite flipped on X gets a negative width.
    size.width *= getScaleX();
    size.height *= getScaleY();
    return size;
  }

  @Override
  public void setOpacity(int anOpacity) {
    // A hidden sprite stays at 0, but its C2DSprite children still receive the requested opacity.
    if (m_fHidden != null && m_fHidden == true)
    {
      super.setOpacity(0);
    }
    else
    {
      super.setOpacity(anOpacity);
    }
    // Do also children, if applicable.
    if (getChildren() != null && m_fColorChidren)
    {
      for (CCNode nodeChild : getChildren())
      {
        if (nodeChild instanceof C2DSprite)
        {
          C2DSprite sprChild = (C2DSprite) nodeChild;
          sprChild.setOpacity(anOpacity);
        }
      }
    }
  }

  /**
   * One holder exists per thread through ThreadLocal. Each holder's object pool has a sprite pool
   * registered under C2DSprite.class, and that pool creates sprites with the no-argument
   * constructor.
   */
  static class C2DSpritePoolHolder
  {
    // Pools object per-thread
    private static ThreadLocal<C2DSpritePoolHolder> instance = new ThreadLocal<C2DSpritePoolHolder>()
    {
      @Override
      protected C2DSpritePoolHolder initialValue()
      {
        return new C2DSpritePoolHolder();
      }
    };

    public static C2DSpritePoolHolder getInstance()
    {
      return instance.get();
    }

    private ObjectPool objectPool;
    private OneClassPool<C2DSprite> spritePool;

    private C2DSpritePoolHolder()
    {
      objectPool = new ObjectPool();
      spritePool = new OneClassPool<C2DSprite>()
      {
        @Override
        protected C2DSprite allocate()
        {
          return new C2DSprite();
        }
      };
      objectPool.registerPool(C2DSprite.class, spritePool);
    }

    public ObjectPool getObjectPool()
    {
      return objectPool;
    }

    public OneClassPool<C2DSprite> getC2DSpritePool()
    {
      return spritePool;
    }
  }
}
