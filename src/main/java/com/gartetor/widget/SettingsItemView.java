/*
 * Builds one settings row by inflating a fixed layout into itself: a title button, a description
 * to the right with an arrow, and a description underneath. Each constructor runs init, so the
 * setters work right after construction, provided the layout contains all four ids. Callers fill
 * the texts from strings or resource ids and show or hide the side parts.
 */
package com.gartetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.superlib.R;

/**
 * 说明：设置界面里使用的条目，有一个标题按钮（由代码动态设置里面的文字），右边是一个说明标签和向右的箭头（可控制显示隐藏），
 * 按钮下面还有一个说明标签（可控制显示隐藏）
 */
public class SettingsItemView extends RelativeLayout {

  private Button btnTilte;
  private TextView tvRightDescription;
  private ImageView ivRightArrow;
  private int layoutId = R.layout.settings_item_view;// 布局文件的id
  private TextView tvDownDescription;

  public SettingsItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public SettingsItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SettingsItemView(Context context) {
    super(context);
    init();
  }

  /**
   * Passing this as the root attaches the inflated views directly to this layout, which is why
   * findViewById on this finds them.
   */
  private void init() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(layoutId, this);
    btnTilte = (Button) findViewById(R.id.btnTitle);
    tvRightDescription = (TextView) findViewById(R.id.tvRightDescription);
    tvDownDescription = (TextView) findViewById(R.id.tvDownDescription);
    ivRightArrow = (ImageView) findViewById(R.id.ivRightArrow);
  }

  public void setTitle(CharSequence text) {
    btnTilte.setText(text);
  }

  /**
   * resid is a string resource id, not a number to display.
   */
  public void setTitle(int resid) {
    btnTilte.setText(resid);
  }

  // : 设置右边的说明框中的内容
  public void setRightDescription(CharSequence text) {
    tvRightDescription.setText(text);
  }

  public void setRightDescription(int resid) {
    tvRightDescription.setText(resid);
  }

  // : 设置下面的说明框中的内容
  public void setDownDescription(CharSequence text) {
    tvDownDescription.setText(text);
  }

  public void setDownDescription(int resid) {
    tvDownDescription.setText(resid);
  }

  /**
   * 设置tvRightDescription显隐
   * 
   * @param visibility 显隐状态
   */
  public void setRightDescriptionVisibility(int visibility) {
    tvRightDescription.setVisibility(visibility);
  }

  /**
   * 设置tvDownDescription显隐
   * 
   * @param visibility 显隐状态
   */
  public void setDownDescriptionVisibility(int visibility) {
    tvDownDescription.setVisibility(visibility);
  }

  /**
   * 设置ivRightArrow显隐
   * 
   * @param visibility 显隐状态
   */
  public void setRightArrowVisibility(int visibility) {
    ivRightArrow.setVisibility(visibility);
  }

}
