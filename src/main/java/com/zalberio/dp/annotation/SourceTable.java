package com.zalberio.dp.annotation;

import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;

public class SourceTable extends TableInfoImpl {
    //Features of the table keyed by their PrimaryKey.
    Hashtable   features;

    //Rendition applied to the table's features.
    Rendition   rendition;

    /**
     * features is null for tables made by createTable until the first insert. The provider and
     * feature sets read these package fields directly.
     */
    SourceTable(TableInfo tableInfo, Hashtable features, Rendition rendition) throws Exception {
        super(tableInfo);
        this.features = features;
        this.rendition = rendition;
    }
}
