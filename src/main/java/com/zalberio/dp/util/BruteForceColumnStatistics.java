/*
 * Computes column statistics by scanning every feature of one column. The values come either from
 * a queryAll over the whole table or from a feature set supplied by the caller. The scan tracks
 * the minimum, maximum and count, and for numeric columns the mean and the sample standard
 * deviation. It keeps a copy of each non-null value in the inherited values list, then builds a
 * histogram between min and max from those values.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class BruteForceColumnStatistics
        extends ValuedColumnStatistics
{
    /**
     * Shared by every instance: the mbr search type with all boolean options false, used for the
     * full-table scan.
     */
    private static final QueryParams mbrQueryParams = new QueryParams(SearchType.mbr, false, false, false, false, false);

    public BruteForceColumnStatistics(DataProvider dataProvider, TableDescHelper tableDescHelper, String columnName, QueryParams params) throws Exception
    {
        // params is ignored
        this(dataProvider, tableDescHelper, columnName);
    }

    public BruteForceColumnStatistics(DataProvider dataProvider, TableDescHelper tableDescHelper, String columnName) throws Exception
    {
        // Requests only the one column, in the table's own coordinate system.
        FeatureSet fs = dataProvider.queryAll(
                tableDescHelper,
                new String[]
                {
                        columnName
                },
                dataProvider.getTableInfo(tableDescHelper)
                        .getCoordSys()
                , mbrQueryParams);

        // The feature set is disposed even if the scan throws; the FeatureSet constructor leaves
        // disposal to the caller.
        try
        {
            computeStatistics(fs, columnName);
        }
        finally
        {
            fs.dispose();
        }
    }

    public BruteForceColumnStatistics(FeatureSet fs, String columnName) throws Exception
    {
        computeStatistics(fs, columnName);
    }

    private void computeStatistics(FeatureSet fs, String columnName) throws Exception
    {
        TableInfo tableInfo = fs.getTableInfo();
        int colIndex = tableInfo.getColumnIndex(columnName);
        double sum = 0, sumOfSqrs = 0;
        boolean isNumeric = false;

        values = new ArrayList();

        for (Feature feature = fs.getNextFeature(); feature != null; feature = fs.getNextFeature())
        {
            Attribute a = feature.getAttribute(colIndex);
            // Null attributes are skipped, so count, mean and the histogram cover non-null values
            // only.
            if (a.isNull())
            {
                continue;
            }

            // The first non-null value seeds min and max with copies and fixes whether the column
            // is treated as numeric.
            if (this.count == 0)
            {
                min = new Attribute(a);
                max = new Attribute(a);
                isNumeric = a.isNumeric();
            }
            else
            {
                if (a.compare(min) < 0) min.set(a);
                if (a.compare(max) > 0) max.set(a);
            }
            if (isNumeric)
            {
                double doub = a.getDouble();
                sum += doub;
                sumOfSqrs += doub * doub;
            }
            count++;
            values.add(new Attribute(a));
        }

        if (isNumeric)
        {
            if (count > 0) mean = sum / count;
            // Uses the sample formula; e.g. values 2, 4, 6 give sum 12 and sum of squares 56, so
            // (56 - 144/3) / 2 = 4 and the standard deviation is 2.
            if (count > 1) standardDeviation = Math.sqrt((sumOfSqrs - ((sum * sum) / count)) / (count - 1));
        }

        // The histogram spans the observed min and max, and each retained value is added to it.
        histogram = new Histogram(min, max);
        for (Iterator iter = values.iterator(); iter.hasNext();)
        {
            histogram.addValue((Attribute) iter.next());
        }
    }
}
