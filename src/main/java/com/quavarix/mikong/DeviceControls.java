/*
 * Builds the Android control widgets for one device from the properties and actions in its spec
 * JSON. primary lays out the main controls: a power switch plus a set of property names chosen by
 * the device kind. advanced adds the remaining writable properties and the allowed actions. Both
 * pass each property through control, which picks a switch, option buttons, a temperature dial, a
 * slider or an edit button. Each widget appends a Runnable to bindings that re-reads the current
 * value and control permission, update runs them, and user input goes back through
 * activity.setProperty.
 */
package com.quavarix.mikong;

import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceControls {
    /**
     * shown holds the "siid.piid" keys of properties already rendered, so advanced can skip what
     * primary placed. The device JSON is looked up through activity.device(did) at each use rather
     * than held.
     */
    final MainActivity activity; final String did; final Set<String> shown = new HashSet<>();
    /**
     * Refreshers appended by every widget builder, run in insertion order by update.
     */
    final java.util.List<Runnable> bindings = new ArrayList<>();
    /**
     * Stays true until advanced runs; enumControl trims and orders motor-control options only
     * while it is true.
     */
    boolean mainControls = true;
    DeviceControls(MainActivity a, String id){activity=a;did=id;}
    /**
     * Strips any trailing run of "-digits" groups, e.g. "target-temperature-3" or "fan-level-2-1"
     * become "target-temperature" and "fan-level", so numbered variants match the same names.
     */
    static String name(JSONObject p){return p.optString("name").replaceAll("(?:-\\d+)+$","");}
    /**
     * Missing ids read as 0 via optInt, e.g. siid 2, piid 1 gives "2.1"; used as the key in shown
     * and detailSwitches.
     */
    static String key(JSONObject p){return p.optInt("siid")+"."+p.optInt("piid");}
    /**
     * An absent access field yields an empty string and so counts as read-only.
     */
    static boolean writable(JSONObject p){return p.optString("access").contains("w");}
    /**
     * Returns the single writable bool property with state_role "power"; if none or more than one
     * qualifies it returns null, so no switch is treated as the device's main power.
     */
    static JSONObject primaryPower(JSONObject d, JSONObject state){JSONObject found=null; for(JSONObject p:DeviceModel.list(DeviceModel.array(DeviceModel.spec(d,state),"properties"))) if(writable(p)&&"power".equals(p.optString("state_role"))&&"bool".equals(p.optString("type"))){if(found!=null)return null; found=p;} return found;}
    /**
     * Unlisted names fall back to the spec description, then to the stripped name.
     */
    static String title(JSONObject p){String n=name(p);switch(n){case "on":return "电源";case "brightness":return "亮度";case "motor-control":return "窗帘控制";case "target-position":return "目标开合度";case "mode":return "模式";case "fan-level":return "风速";case "target-temperature":return "目标温度";case "color-temperature":return "色温";case "target-humidity":return "目标湿度";default:return p.optString("description",n);} }
    /**
     * Prefers desc_zh_cn, then description; lowercasing with Locale.ROOT keeps the match
     * independent of the device locale. "off" and "close" share one label, as do "stop" and
     * "pause".
     */
    static String option(JSONObject o){String raw=o.optString("desc_zh_cn",o.optString("description"));switch(raw.toLowerCase(java.util.Locale.ROOT)){case "off":return "关闭";case "on":return "开启";case "auto":return "自动";case "sleep":return "睡眠";case "cool":return "制冷";case "dry":return "除湿";case "fan":return "送风";case "heat":return "制热";case "close":return "关闭";case "stop":case "pause":return "停止";case "open":return "打开";case "low":return "低档";case "medium":return "中档";case "high":return "高档";default:return raw;}}

    /**
     * Reads the spec's property list once and reuses it for every pass below.
     */
    void primary(LinearLayout parent){JSONObject d=activity.device(did);JSONArray props=DeviceModel.array(DeviceModel.spec(d,activity.state),"properties");java.util.List<JSONObject> list=DeviceModel.list(props);
        // The unique power switch goes first; kind then picks names, e.g. "ac" gives
        // target-temperature, mode and fan-level, switch and plug add nothing more, and unknown
        // kinds get mode, fan-level and target-humidity.
        JSONObject power=primaryPower(d,activity.state);if(power!=null)control(parent,power);String kind=DeviceModel.kind(d);String[] names=kind.equals("ac")?new String[]{"target-temperature","mode","fan-level"}:kind.equals("curtain")?new String[]{"motor-control","target-position"}:java.util.Arrays.asList("lamp","strip","ceiling").contains(kind)?new String[]{"brightness"}:java.util.Arrays.asList("switch","plug").contains(kind)?new String[]{}:new String[]{"mode","fan-level","target-humidity"};
        // Looping over names outside the property list keeps the order of names, not spec order;
        // every matching writable property outside an auxiliary service is added.
        for(String n:names)for(JSONObject p:list)if(writable(p)&&n.equals(name(p))&&mainService(p,kind))control(parent,p);
        // With no unique power switch, whether there are none or several, each writable power-role
        // property gets its own control.
        if(power==null)for(JSONObject p:list)if(writable(p)&&"power".equals(p.optString("state_role")))control(parent,p);
        // Fallback when nothing was placed: adds writable properties in spec order until shown
        // holds three keys. If still empty, a muted note says either that actions live in the
        // details or that the device only reports state.
        if(shown.isEmpty()){for(JSONObject p:list)if(writable(p)&&shown.size()<3)control(parent,p);if(shown.isEmpty())activity.add(parent,activity.label(DeviceModel.array(DeviceModel.spec(d,activity.state),"actions").length()>0?"设备操作位于详细信息。":"此设备仅上报状态。",14,activity.muted),14);}}
    /**
     * Excludes properties whose service is an indicator light, screen, night light or child lock.
     */
    boolean mainService(JSONObject p,String kind){String s=p.optString("service_type");return !java.util.Arrays.asList("indicator-light","screen","night-light","child-lock").contains(s);}
    /**
     * Clears mainControls first so a repeated motor-control enum lists every option. motor-control
     * is the only property added again here even when primary showed it. Actions without
     * control_allowed are skipped. The closing update refreshes every binding, including those
     * built by primary.
     */
    void advanced(LinearLayout parent){mainControls=false;JSONObject d=activity.device(did);JSONArray props=DeviceModel.array(DeviceModel.spec(d,activity.state),"properties");for(JSONObject p:DeviceModel.list(props))if(writable(p)&&(!shown.contains(key(p))||name(p).equals("motor-control")))control(parent,p);JSONArray actions=DeviceModel.array(DeviceModel.spec(d,activity.state),"actions");for(JSONObject act:DeviceModel.list(actions)){if(!act.optBoolean("control_allowed"))continue;final TextView actionButton=activity.button(act.optString("description","设备动作"),false,()->activity.editAction(activity.device(did),act));activity.add(parent,actionButton,10);bindings.add(()->actionButton.setEnabled(activity.canControl(activity.device(did))));}update();}

    /**
     * Records the key before building. Bool: a switch row labelled with title when it is the
     * unique power switch, otherwise its description, and service_name replaces a plain "开关" when
     * no unique power exists. The binding checks the switch only for Boolean.TRUE. Otherwise
     * value_list gives option buttons. A range [min,max,step] with step>0, max>min and at most
     * 10000 steps gives a dial for target-temperature or a slider, e.g. [16,30,0.5] has 28 steps.
     * Anything else opens the property editor.
     */
    void control(LinearLayout parent,JSONObject p){shown.add(key(p));JSONObject d=activity.device(did);if("bool".equals(p.optString("type"))){LinearLayout row=activity.row();row.setPadding(activity.dp(20),activity.dp(10),activity.dp(20),activity.dp(10));row.setBackground(activity.outlined(activity.surface,22));String label=title(p);if("power".equals(p.optString("state_role"))&&primaryPower(d,activity.state)!=null)label=title(p);else label=p.optString("description",label);if(label.equals("开关")&&primaryPower(d,activity.state)==null)label=p.optString("service_name",label);row.addView(activity.strong(label,16,activity.textColor),new LinearLayout.LayoutParams(0,-2,1));Switch sw=new PolishedSwitch(activity);sw.setMinWidth(activity.dp(56));sw.setMinHeight(activity.dp(48));sw.setThumbTintList(ColorStateList.valueOf(activity.accent));sw.setTrackTintList(ColorStateList.valueOf(activity.mix(activity.surface,activity.accent,.3f)));sw.setContentDescription(label);row.addView(sw);activity.detailSwitches.put(key(p),sw);sw.setOnClickListener(x->activity.setProperty(activity.device(did),p,sw.isChecked()));activity.add(parent,row,10);bindings.add(()->{sw.setChecked(Boolean.TRUE.equals(activity.controlValue(activity.device(did),p)));sw.setEnabled(activity.canControl(activity.device(did)));});}
        else if(DeviceModel.array(p,"value_list").length()>0)enumControl(parent,p);
        else{JSONArray range=p.optJSONArray("range");if(range!=null&&range.length()==3&&range.optDouble(2)>0&&range.optDouble(1)>range.optDouble(0)&&(range.optDouble(1)-range.optDouble(0))/range.optDouble(2)<=10000){if(name(p).equals("target-temperature"))temperature(parent,p);else slider(parent,p);}else{final TextView controlButton=activity.button(title(p)+"  ›",false,()->activity.editProperty(activity.device(did),p));activity.add(parent,controlButton,10);bindings.add(()->controlButton.setEnabled(activity.canControl(activity.device(did))));}}}
    /**
     * Returns the card so callers add their widgets inside it under the title.
     */
    LinearLayout group(LinearLayout parent,String title){LinearLayout g=activity.column();g.setPadding(activity.dp(20),activity.dp(18),activity.dp(20),activity.dp(18));g.setBackground(activity.outlined(activity.surface,22));g.addView(activity.strong(title,15,activity.textColor));activity.add(parent,g,12);return g;}
    /**
     * In the main layout, motor-control keeps only the open/stop/close options, sorted in that
     * order. Two columns when the font scale exceeds 1.2 or there are exactly four options (2×2
     * instead of 3+1), else three. Selection compares string forms, so 1 and "1" match. Any option
     * under 风速 gets the fan icon. Disabled options fade to 40% alpha, and the state description
     * needs API 30.
     */
    void enumControl(LinearLayout parent,JSONObject p){LinearLayout g=group(parent,title(p));java.util.List<JSONObject> values=DeviceModel.list(DeviceModel.array(p,"value_list"));if(mainControls&&name(p).equals("motor-control")){java.util.List<String> order=java.util.Arrays.asList("打开","停止","关闭");values.removeIf(v->!order.contains(option(v)));values.sort(java.util.Comparator.comparingInt(v->order.indexOf(option(v))));}boolean compact=activity.getResources().getConfiguration().fontScale>1.2f||values.size()==4;int columns=compact?2:3;LinearLayout row=null;for(int i=0;i<values.size();i++){if(i%columns==0){row=activity.row();row.setGravity(Gravity.TOP);activity.add(g,row,10);}JSONObject v=values.get(i);final TextView option=activity.button(option(v),false,()->activity.setProperty(activity.device(did),p,v.opt("value")));option.setPadding(activity.dp(5),activity.dp(12),activity.dp(5),activity.dp(12));option.setMinHeight(activity.dp(52));String icon=option(v).equals("制冷")?"snow":option(v).equals("制热")?"sun":option(v).equals("除湿")?"drop":(option(v).equals("送风")||title(p).equals("风速"))?"fan":option(v).equals("自动")?"refresh":option(v).equals("睡眠")?"moon":null;if(icon!=null){option.setCompoundDrawables(null,activity.glyph(icon,activity.muted,22),null,null);option.setCompoundDrawablePadding(activity.dp(8));}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);if(i%columns>0)lp.leftMargin=activity.dp(6);row.addView(option,lp);bindings.add(()->{Object value=activity.controlValue(activity.device(did),p);boolean selected=String.valueOf(v.opt("value")).equals(String.valueOf(value));option.setSelected(selected);option.setTextColor(selected?activity.accent:activity.muted);option.setBackground(activity.rounded(activity.mix(activity.surface,selected?activity.accent:activity.muted,selected?.11f:.045f),14));if(icon!=null)option.setCompoundDrawables(null,activity.glyph(icon,selected?activity.accent:activity.muted,22),null,null);option.setEnabled(activity.canControl(activity.device(did)));option.setAlpha(option.isEnabled()?1f:.4f);if(android.os.Build.VERSION.SDK_INT>=30)option.setStateDescription(selected?"已选择":"未选择");});}}
    /**
     * The dial fraction is (current-min)/(max-min), e.g. 23 in [16,30] gives 0.5. A non-numeric
     * value gives NaN, drawn as 0. Both buttons then disable, because comparisons with NaN are
     * false. At a bound the matching button disables.
     */
    void temperature(LinearLayout parent,JSONObject p){LinearLayout g=group(parent,title(p));LinearLayout row=activity.row();activity.add(g,row,6);TextView minus=activity.iconButton("minus","降低温度",()->step(p,-1));TextView plus=activity.iconButton("plus","提高温度",()->step(p,1));FrameLayout center=new FrameLayout(activity);TemperatureDial dial=new TemperatureDial(activity);center.addView(dial,new FrameLayout.LayoutParams(-1,-1));LinearLayout value=activity.column();value.setGravity(Gravity.CENTER);TextView valueLabel=activity.strong("—",46,activity.textColor);valueLabel.setMaxLines(1);valueLabel.setAutoSizeTextTypeUniformWithConfiguration(26,46,1,2);valueLabel.setGravity(Gravity.CENTER);value.addView(valueLabel);activity.gap(value,5);TextView sub=activity.label("设定温度",12,activity.muted);sub.setGravity(Gravity.CENTER);value.addView(sub);center.addView(value,new FrameLayout.LayoutParams(-1,-1));row.addView(minus,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));row.addView(center,new LinearLayout.LayoutParams(0,activity.dp(182),1));row.addView(plus,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));bindings.add(()->{Object setting=activity.controlValue(activity.device(did),p);valueLabel.setText(DeviceModel.propertyValue(p,setting));boolean editable=activity.canControl(activity.device(did))&&setting instanceof Number;JSONArray range=DeviceModel.array(p,"range");double current=setting instanceof Number?((Number)setting).doubleValue():Double.NaN;dial.setFraction(Double.isNaN(current)?0:(float)((current-range.optDouble(0))/(range.optDouble(1)-range.optDouble(0))));minus.setEnabled(editable&&current>range.optDouble(0));plus.setEnabled(editable&&current<range.optDouble(1));minus.setAlpha(minus.isEnabled()?1:.4f);plus.setAlpha(plus.isEnabled()?1:.4f);});}
    /**
     * Moves one step and clamps to the range, e.g. 29.8 plus 0.5 with max 30 sends 30. A
     * non-numeric current value does nothing.
     */
    void step(JSONObject p,int direction){Object value=activity.controlValue(activity.device(did),p);if(!(value instanceof Number))return;JSONArray range=DeviceModel.array(p,"range");double next=Math.max(range.optDouble(0),Math.min(range.optDouble(1),((Number)value).doubleValue()+direction*range.optDouble(2)));activity.setProperty(activity.device(did),p,numeric(p,next));}
    /**
     * Floats round to four decimals, e.g. 0.30000000000000004 becomes 0.3. Other types become a
     * long via Math.round.
     */
    Object numeric(JSONObject p,double value){return "float".equals(p.optString("type"))?(Object)(Math.round(value*10000)/10000.0):(Object)Math.round(value);}
    /**
     * Progress counts steps from min, e.g. range [1,100,1] gives max 99, and progress 49 means 50.
     * The layer ids let SeekBar clip the fill as progress. Clearing the thumb tint keeps the
     * custom thumb colours. While dragging, only the label changes, and the release sends the
     * final value. User changes outside a drag, such as keys, send at once. The binding leaves the
     * thumb alone during a drag, so incoming state does not move it under the finger.
     */
    void slider(LinearLayout parent,JSONObject p){LinearLayout g=group(parent,title(p));TextView value=activity.strong("—",36,activity.textColor);activity.add(g,value,12);JSONArray range=DeviceModel.array(p,"range");double min=range.optDouble(0),max=range.optDouble(1),st=range.optDouble(2);SeekBar bar=new SeekBar(activity);bar.setMax((int)Math.round((max-min)/st));bar.setProgressTintList(ColorStateList.valueOf(activity.accent));bar.setThumbTintList(ColorStateList.valueOf(activity.accent));GradientDrawable track=activity.rounded(activity.mix(activity.surface,activity.muted,.13f),5),fill=activity.rounded(activity.accent,5);LayerDrawable layer=new LayerDrawable(new android.graphics.drawable.Drawable[]{track,new ClipDrawable(fill,Gravity.LEFT,ClipDrawable.HORIZONTAL)});layer.setId(0,android.R.id.background);layer.setId(1,android.R.id.progress);for(int i=0;i<2;i++){layer.setLayerHeight(i,activity.dp(8));layer.setLayerGravity(i,Gravity.CENTER_VERTICAL);}bar.setProgressDrawable(layer);GradientDrawable thumb=activity.rounded(activity.accent,16);thumb.setSize(activity.dp(26),activity.dp(26));thumb.setStroke(activity.dp(5),activity.surface);bar.setThumb(thumb);bar.setThumbTintList(null);bar.setSplitTrack(false);bar.setPadding(activity.dp(13),0,activity.dp(13),0);bar.setContentDescription(title(p));g.addView(bar,new LinearLayout.LayoutParams(-1,activity.dp(48)));LinearLayout ends=activity.row();ends.addView(activity.label(DeviceModel.propertyValue(p,numeric(p,min)),13,activity.muted),new LinearLayout.LayoutParams(0,-2,1));ends.addView(activity.label(DeviceModel.propertyValue(p,numeric(p,max)),13,activity.muted));g.addView(ends);final boolean[] dragging=new boolean[1];bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int progress,boolean fromUser){if(fromUser){value.setText(DeviceModel.propertyValue(p,numeric(p,min+progress*st)));if(!dragging[0])activity.setProperty(activity.device(did),p,numeric(p,min+progress*st));}}public void onStartTrackingTouch(SeekBar s){dragging[0]=true;}public void onStopTrackingTouch(SeekBar s){dragging[0]=false;activity.setProperty(activity.device(did),p,numeric(p,min+s.getProgress()*st));}});bindings.add(()->{boolean allowed=activity.canControl(activity.device(did));bar.setEnabled(allowed);bar.setAlpha(allowed?1f:.4f);if(!dragging[0]){Object v=activity.controlValue(activity.device(did),p);value.setText(DeviceModel.propertyValue(p,v));if(v instanceof Number)bar.setProgress((int)Math.round((((Number)v).doubleValue()-min)/st));}});}
    /**
     * Re-applies current device state and permission to every widget built so far.
     */
    void update(){for(Runnable r:bindings)r.run();}
}
