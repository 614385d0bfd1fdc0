package org.cyletor.gridbox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        /** 
         Gravity constant.
         Controls how something is to be displayed. The possible values are one or
         more of left, right, top, bottom, center_vertical, center_horizontal,
         fill_vertical, fill_horizontal, center, fill
         */
        public static final int gravity=0x7f010001;
        /**  If true, then all cells will have the same height.  */
        public static final int force_uniform_height=0x7f010003;
        /**  If true, then all cells will have the same width.  */
        public static final int force_uniform_width=0x7f010002;
        /**  Default internal margin  */
        public static final int inner_margin=0x7f010000;
        /** 
         Gravity constant.
         Controls how something is to be displayed. The possible values are one or
         more of left, right, top, bottom, center_vertical, center_horizontal,
         fill_vertical, fill_horizontal, center, fill
         */
        public static final int layout_gravity=0x7f01000a;
        /**  Column span  */
        public static final int layout_colSpan=0x7f010006;
        /**  X grid position  */
        public static final int layout_gridx=0x7f010004;
        /**  Y grid position  */
        public static final int layout_gridy=0x7f010005;
        /**  Row span  */
        public static final int layout_rowSpan=0x7f010007;
        /**  Weight for extra x space  */
        public static final int layout_weightx=0x7f010008;
        /**  Weight for extra y space  */
        public static final int layout_weighty=0x7f010009;
    }
    public static final class id {
        public static final int bottom=0x7f050006;
        public static final int center=0x7f050008;
        public static final int center_horizontal=0x7f050000;
        public static final int center_vertical=0x7f050004;
        public static final int fill=0x7f050009;
        public static final int fill_horizontal=0x7f050003;
        public static final int fill_vertical=0x7f050007;
        public static final int left=0x7f050001;
        public static final int right=0x7f050002;
        public static final int top=0x7f050005;
    }
    public static final class styleable {
        /** Attributes that can be used with a Gridbox.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Gridbox_inner_margin org.cyletor.gridbox:inner_margin}</code></td><td>Default internal margin</td></tr>
           <tr><td><code>{@link #Gridbox_gravity org.cyletor.gridbox:gravity}</code></td><td> Gravity constant.
         Controls how something is to be displayed.</td></tr>
           <tr><td><code>{@link #Gridbox_force_uniform_width org.cyletor.gridbox:force_uniform_width}</code></td><td> If true, then all cells will have the same width.</td></tr>
           <tr><td><code>{@link #Gridbox_force_uniform_height org.cyletor.gridbox:force_uniform_height}</code></td><td> If true, then all cells will have the same height.</td></tr>
           </table>
           @see #Gridbox_inner_margin
           @see #Gridbox_gravity
           @see #Gridbox_force_uniform_width
           @see #Gridbox_force_uniform_height
         */
        public static final int[] Gridbox={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /** Per-child attributes for Gridbox layouts.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_gridx org.cyletor.gridbox:layout_gridx}</code></td><td> X grid position</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_gridy org.cyletor.gridbox:layout_gridy}</code></td><td> Y grid position</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_colSpan org.cyletor.gridbox:layout_colSpan}</code></td><td> Column span</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_rowSpan org.cyletor.gridbox:layout_rowSpan}</code></td><td> Row span</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_weightx org.cyletor.gridbox:layout_weightx}</code></td><td> Weight for extra x space</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_weighty org.cyletor.gridbox:layout_weighty}</code></td><td> Weight for extra y space</td></tr>
           <tr><td><code>{@link #Gridbox_Layout_layout_gravity org.cyletor.gridbox:layout_gravity}</code></td><td> Gravity constant.
         Controls how something is to be displayed.</td></tr>
           </table>
           @see #Gridbox_Layout_layout_gridx
           @see #Gridbox_Layout_layout_gridy
           @see #Gridbox_Layout_layout_colSpan
           @see #Gridbox_Layout_layout_rowSpan
           @see #Gridbox_Layout_layout_weightx
           @see #Gridbox_Layout_layout_weighty
           @see #Gridbox_Layout_layout_gravity
         */
        public static final int[] Gridbox_Layout={
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 
            0x7f010008, 0x7f010009, 0x7f01000a
        };
        /**
           <p>
           @attr description
           Default internal margin
           */
        public static final int Gridbox_inner_margin=0;
        /**
           <p>
           @attr description
           Gravity constant.
         Controls how something is to be displayed. The possible values are one or
         more of left, right, top, bottom, center_vertical, center_horizontal,
         fill_vertical, fill_horizontal, center, fill
*/
        public static final int Gridbox_gravity=1;
        /**
           <p>
           @attr description
           If true, then all cells will have the same width.
           */
        public static final int Gridbox_force_uniform_width=2;
        /**
           <p>
           @attr description
           If true, then all cells will have the same height.
           */
        public static final int Gridbox_force_uniform_height=3;
        /**
           <p>
           @attr description
           X grid position
           */
        public static final int Gridbox_Layout_layout_gridx=0;
        /**
           <p>
           @attr description
           Y grid position
           */
        public static final int Gridbox_Layout_layout_gridy=1;
        /**
           <p>
           @attr description
           Column span
           */
        public static final int Gridbox_Layout_layout_colSpan=2;
        /**
           <p>
           @attr description
           Row span
           */
        public static final int Gridbox_Layout_layout_rowSpan=3;
        /**
           <p>
           @attr description
           Weight for extra x space
           */
        public static final int Gridbox_Layout_layout_weightx=4;
        /**
           <p>
           @attr description
           Weight for extra y space
           */
        public static final int Gridbox_Layout_layout_weighty=5;
        /**
           <p>
           @attr description
           Gravity constant.
         Controls how something is to be displayed. The possible values are one or
         more of left, right, top, bottom, center_vertical, center_horizontal,
         fill_vertical, fill_horizontal, center, fill
*/
        public static final int Gridbox_Layout_layout_gravity=6;
    };
}
