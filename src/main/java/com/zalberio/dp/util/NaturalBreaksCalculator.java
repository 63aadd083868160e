package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.theme.NaturalBin;
import com.zalberio.util.AttributeComparator;
import com.zalberio.util.AttributeFactory;
import com.zalberio.util.RoundOff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** utility class for calculating natural breaks distribution in a table */
public class NaturalBreaksCalculator {
    
    // sorted copy of the attribute values
    List bins = null;
    
    /**
     * One NaturalBin per user upper bound, in the order given; binCount is fixed from its size
     * during construction.
     */
    List binList = new ArrayList();
    int binCount;
    /**
     * Shared cursor into bins used by every navigation helper; each call moves it, so the order of
     * calls matters.
     */
    int currentIndex = 0;
    int pendingCount = 0;
    RoundOff roundOff;
    int attributeType;
    
    /**
     * sets up the bins and a sorted copy of the attributes
     * @param boundedBins upper bounds of the bins
     * @param attributes list of all the attributes in the table
     */ 
    NaturalBreaksCalculator(Vector boundedBins, List attributes) {
        // attributes must be non-empty, since bins.get(0) throws on an empty list. Sorting works
        // on the copies, so the caller's list keeps its order.
        bins = copyAttributes(attributes);
        Collections.sort(bins, new AttributeComparator());        
        
        // Taken from the smallest value and used for every bound created later.
        attributeType = ((Attribute)bins.get(0)).getType();
        
        buildBins(boundedBins);
        binCount = binList.size();
    }
    
    /** utility function to copy a list of attributes that can then be re-ordered or changed */
    private ArrayList copyAttributes(List attributes) {
        ArrayList copy = new ArrayList();
        for (int i=0;i<attributes.size();++i) {
            copy.add(new Attribute((Attribute)attributes.get(i)));
        }
        return copy;
    }
    
    /** creates one bin for each upper bound */
    private void buildBins(Vector userBins) {
        // The first bin starts at 0.0 and each later bin at the previous upper bound, e.g. bounds
        // 10, 20 give bins 0 to 10 and 10 to 20.
        Attribute lower = AttributeFactory.getAttribute(0.0, attributeType);
        Iterator i = userBins.iterator();
        while (i.hasNext()) {
            Attribute upper = (Attribute)i.next();
            binList.add(new NaturalBin(lower, upper));
            lower = upper;
        }
    }
    
    /**
     * Moves the cursor to the first or last occurrence of a and returns a unchanged. An index of
     * -1 puts the cursor on the last value.
     */
    private Attribute seekAttribute(Attribute a, boolean fromEnd) {
        if (fromEnd) {
            currentIndex = bins.lastIndexOf(a);
        } else {
            currentIndex = bins.indexOf(a); 
        }
        if (currentIndex<0) {
            currentIndex = bins.size()-1;
        }
        return a; 
    }
    
    private Attribute previousAttribute() {
        // Returns null at either end; shiftBoundary then throws on the null, which it treats as no
        // improvement.
        if(currentIndex == 0)
            return null;
        --currentIndex;
        return (Attribute)bins.get(currentIndex);
    }
    
    private Attribute firstAttribute() {
        currentIndex = 0;
        return (Attribute)bins.get(currentIndex);
    }
    
    private Attribute lastAttribute() {
        currentIndex = bins.size()-1;
        return (Attribute)bins.get(currentIndex);
    }
       
    private Attribute nextAttribute() {
        if(currentIndex == bins.size()-1) 
            return null;
        ++currentIndex;
        return (Attribute)bins.get(currentIndex);
    }
    
    private int clampIndex(int i, int lo, int hi) {
        if(i < lo) return lo;
        if(i > hi) return hi;
        return i;
    }   
    
    public Vector computeNaturalBreakDistribution(RoundOff roundOff) {
    
        // Returns null after printing the stack trace if any step throws; the step methods' own
        // success flags are ignored here.
        try {
            this.roundOff = roundOff;
            // Fill bins
            fillBins();
            // seek better values - step 1
            balanceBins();
            
            // Lower then upper bounds are balanced twice between the two rounds of balanceBins;
            // each pass starts from the bins the previous one left.
            balanceLowerBounds();
            balanceUpperBounds();
            
            balanceLowerBounds();
            balanceUpperBounds();

                
            // seek better values - step 2
            balanceBins();
            
            // clean it up for human consumption
            for (int i=0;i<binCount;++i) {
                // Each lower edge is rounded down and each upper edge set to the next bin's
                // rounded-down lower edge, so neighbours share an edge. If roundOff rounds to
                // tens, bins 13 to 27 and 31 to 58 become 10 to 30 and 30 to 60.
                Attribute a1 = ((NaturalBin)binList.get(i)).getLowerBound();
                ((NaturalBin)binList.get(i)).setLowerBound(roundOff.roundDown(a1));
                Attribute a2;
                if (i<binCount-1) {
                    a2 = roundOff.roundDown(((NaturalBin)binList.get(i+1)).getLowerBound());
                } else {
                    a2 = roundOff.roundUp(((NaturalBin)binList.get(i)).getUpperBound());
                }
                ((NaturalBin)binList.get(i)).setUpperBound(a2);
            }
            
            // Latter is adjusted based on rounding to pull in last end point
            clampToDataRange(binList);
            // The last upper bound is rounded up again because clampToDataRange can set it to the
            // raw maximum.
            Attribute a3 = ((NaturalBin)binList.get(binCount-1)).getUpperBound();
            a3 = roundOff.roundUp(a3);
            ((NaturalBin)binList.get(binCount-1)).setUpperBound(a3);
            
            // recount the records against the final bounds
            recountBins(binList);

            // collect the upper bounds
            Vector retVal = new Vector(binList.size());
            // One upper bound per bin in bin order, so the result has as many entries as
            // boundedBins.
            for (int i=0;i<binList.size();++i) {
                retVal.add(((NaturalBin)binList.get(i)).getUpperBound());
            }
            return retVal;
            
        } catch ( Exception e) {
            e.printStackTrace();
        }
    
        return null;
	}
    
    /**
     * Actual optimization worker function
     * Given a dividing line value between two bins,
     * moves the values at the transition (and those within its rounding step)
     * from highBin to lowBin and reports whether the sum of the
     * standard deviations weighted by record count got smaller.
     */
    private boolean shiftBoundary(NaturalBin lowBin, NaturalBin highBin, Attribute oldTransition, boolean up) {
        // Changes the bins in place and leaves them changed even when returning false; callers
        // keep copies to put back. Any exception, including walking past either end of the data,
        // counts as no improvement.
        boolean improved = false;
        try {
            double score = 0;
            double sum = 0;
            double sumSquares = 0;
            int records = 0;
            double sdA = lowBin.getStdDev();
            double sdB = highBin.getStdDev();
            // The score is the sum over both bins of standard deviation times record count; only a
            // strictly smaller score counts.
            double originalScore = sdA * lowBin.getNumRecs() + sdB * highBin.getNumRecs();
            
            double val1 = oldTransition.getDouble();
            // Values within one rounding step move with the transition. If roundOff rounds to tens
            // and the transition is 27, the up walk takes values in (20, 30], the down walk values
            // in [20, 30), plus any value equal to 27.
            double incVal = roundOff.roundUp(oldTransition).getDouble();
            double decVal = roundOff.roundDown(oldTransition).getDouble();
            double dCurrentVal = val1;
            // Reached from shiftBoundaryForward: lowBin is bin i+1 and highBin is bin i, and the
            // walk goes down from the cursor, moving the top of bin i into bin i+1.
            if (up) {
                lowBin.setLowerBound(AttributeFactory.getAttribute(val1, attributeType));
                double dComparisonValue = highBin.getLowerBound().getDouble();
                // When the transition lies below highBin's lower bound nothing moves, the score
                // stays the same and the call returns false.
                if ((val1 > dComparisonValue) || (val1 == dComparisonValue)) {
                    // repeated values of the transition move together
                    do {
                        sum += dCurrentVal;
                        sumSquares += (dCurrentVal * dCurrentVal);
                        ++records;
                        dCurrentVal = previousAttribute().getDouble();
                    } while ((dCurrentVal == val1)
                            || ((decVal < dCurrentVal) && ((dCurrentVal < incVal) || (dCurrentVal == incVal))));
                }
                // The first value not moved becomes bin i's new upper bound.
                highBin.setUpperBound(AttributeFactory.getAttribute(dCurrentVal, attributeType));
            } else {
                // Reached from shiftBoundaryBackward: lowBin is bin i-1 and highBin is bin i, and
                // the walk goes up from the cursor, moving the bottom of bin i into bin i-1.
                lowBin.setUpperBound(AttributeFactory.getAttribute(val1, attributeType));
                double dComparisonValue = highBin.getUpperBound().getDouble();
                if ((val1 < dComparisonValue) || (val1 == dComparisonValue)) {
                    // repeated values of the transition move together
                    do {
                        sum += dCurrentVal;
                        sumSquares += (dCurrentVal * dCurrentVal);
                        ++records;
                        dCurrentVal = nextAttribute().getDouble();
                    } while ((dCurrentVal == val1)
                            || (((decVal < dCurrentVal) || (decVal == dCurrentVal)) && (dCurrentVal < incVal)));
                }
                   // The first value not moved becomes bin i's new lower bound.
                   highBin.setLowerBound(AttributeFactory.getAttribute(dCurrentVal, attributeType));
            }
            // What is added to one bin is subtracted from the other, so sums and counts over both
            // bins stay the same.
            lowBin.addToSum(sum);
            lowBin.addToSumSquares(sumSquares);
            lowBin.addToNumRecs(records);
            
            highBin.addToSum(-sum);
            highBin.addToSumSquares(-sumSquares);
            highBin.addToNumRecs(-records);
            
            sdA = lowBin.getStdDev();
            sdB = highBin.getStdDev();                    
            score = sdA * lowBin.getNumRecs() + sdB * highBin.getNumRecs();
        
            if (score < originalScore) {
                improved = true;
            }
            
        } catch ( Exception e ) {
            improved = false;
        }
            
        return improved;
    }
    
    /** tries to move the boundary between bin i and the following bin;
     * both bins are restored when the move does not help
    */
    private boolean shiftBoundaryForward(int i, Attribute val) 
    {        
        // Callers keep i at most binCount-2, so the clamp never makes the neighbour equal to i.
        int neighbour = clampIndex(i + 1, 0, binCount - 1);  
        
        // Snapshots taken before the move, because shiftBoundary changes the listed bins in place.
        NaturalBin lowerBin = new NaturalBin((NaturalBin)binList.get(neighbour));
        NaturalBin upperBin = new NaturalBin((NaturalBin)binList.get(i));
                    
        boolean result = shiftBoundary((NaturalBin)binList.get(neighbour),(NaturalBin)binList.get(i), val, true);
        if (!result) {
            binList.set(neighbour, lowerBin);
            binList.set(i, upperBin);
        }
        return result;
    }
    
    /** tries to move the boundary between bin i and the preceding bin;
     * both bins are restored when the move does not help
    */
    private boolean shiftBoundaryBackward(int i, Attribute val) {
        // Callers keep i at least 1, so the neighbour always differs from i.
        int neighbour = clampIndex(i - 1, 0, binCount - 1);
        NaturalBin lowerBin = new NaturalBin((NaturalBin)binList.get(neighbour));
        NaturalBin upperBin = new NaturalBin((NaturalBin)binList.get(i));        
        boolean result = shiftBoundary((NaturalBin)binList.get(neighbour), (NaturalBin)binList.get(i), val, false);
        if (!result) {
            binList.set(neighbour,lowerBin);
            binList.set(i,upperBin);
        }
        return result;
    }
    
    /** moves the bin edges until no single move lowers the spread any more
    */
    private boolean balanceBins() {
        // After any accepted move the scan restarts from the first boundary; it stops only when a
        // full pass accepts none.
        boolean success = true;
        try {
            boolean balanceBinsRepeat = true;
            while (balanceBinsRepeat) {
                // move upper edges to minimize regional std dev
                balanceBinsRepeat = false;
                for (int i=0;i<binCount-1;++i) {
                    Attribute lowerValue = ((NaturalBin)binList.get(i)).getUpperBound();
                    Attribute upperValue = ((NaturalBin)binList.get(i+1)).getLowerBound();
                    
                    // The forward try starts the cursor at the last occurrence of the edge value,
                    // the backward try at the first.
                    boolean upGrouping = shiftBoundaryForward(i, 
                        seekAttribute(lowerValue , true));
                    
                    if (upGrouping) {
                        // value has changed, start over
                        balanceBinsRepeat = true;
                        break;
                    }
                    
                    // move lower edges up
                    boolean downGrouping = shiftBoundaryBackward(i + 1, 
                        seekAttribute(upperValue , false));
                    
                    if (downGrouping) {
                        // value has changed, start over
                        balanceBinsRepeat = true;
                        break;
                    }
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
    
    private boolean fillBins() {
        boolean success = false;
        try {
            // set up the first bin
            Attribute currentBinValue = firstAttribute();
            // One pass over the sorted values: each bin takes values from its first one up to, but
            // not including, its user upper bound. The value that stops bin i is the first tried
            // for bin i+1.
            for (int i=0;i<binCount;++i) { 
                boolean initializeCurrentVal = true;
                // Read once, so the user bound still limits this bin after its upper bound is
                // overwritten with data values.
                double upperThreshold = ((NaturalBin)binList.get(i)).getUpperBound().getDouble();
                while (currentBinValue!=null) 
                {
                    double currentAttribute = currentBinValue.getDouble();
                    // The lower bound becomes the bin's first data value, even when that value
                    // lies past the threshold and the bin stays empty.
                    if (initializeCurrentVal==true) {
                        ((NaturalBin)binList.get(i)).setLowerBound(currentBinValue);  
                        initializeCurrentVal = false;
                    }
                    double lowerThreshold = ((NaturalBin)binList.get(i)).getLowerBound().getDouble();
                    if ((currentAttribute >= lowerThreshold) &&(currentAttribute < upperThreshold))
                    {
                        ((NaturalBin)binList.get(i)).addToSum(currentAttribute);
                        ((NaturalBin)binList.get(i)).addToSumSquares(currentAttribute*currentAttribute);
                        ((NaturalBin)binList.get(i)).addToNumRecs(1.0);
                            
                        // new ending value on highest value in bins
                        ((NaturalBin)binList.get(i)).setUpperBound(AttributeFactory.getAttribute(currentAttribute, attributeType));
                        currentBinValue=nextAttribute();
                    }
                    else 
                    {
                        // if bin is the final bin then don't move on: accomodate, don't skip.
                        if (i == binCount - 1) 
                        {
                            ((NaturalBin)binList.get(i)).addToSum(currentAttribute);
                            ((NaturalBin)binList.get(i)).addToSumSquares(currentAttribute*currentAttribute);
                            ((NaturalBin)binList.get(i)).addToNumRecs(1.0);
                            // new ending value on highest value in bins
                            ((NaturalBin)binList.get(i)).setUpperBound(AttributeFactory.getAttribute(currentAttribute, attributeType));
                            currentBinValue=nextAttribute();
                            continue;
                        }
                        break;
                    }
                }
            }
            success = true;
        } catch ( Exception e ) {
            success = false;
            e.printStackTrace();
        }
        
        return success;
    }
    
    
    
    private boolean balanceLowerBounds() {
    
        boolean success = true;
            
//        seek better values - includes deviation handling
//        only cares about values observed in each group (not the regional distance)
        try {
            
            // balance the lower bounds
            for (int i=1;i<binCount;++i) {
                // Lower edges are tried from the lowest boundary upward. A first accepted move is
                // kept only if a second try from the new lower bound also improves; otherwise both
                // bins return to their state before the first move.
                Attribute asav = seekAttribute(((NaturalBin)binList.get(i)).getLowerBound(), false);
                NaturalBin lowerAveDevData = new NaturalBin((NaturalBin)binList.get(i-1));
                NaturalBin upperAveDevData  = new NaturalBin((NaturalBin)binList.get(i));
                
                boolean md = shiftBoundaryBackward(i, asav);

                if (md) 
                    // if there was a move then resolve the lower bound...
                    if (!shiftBoundaryBackward(i, seekAttribute(((NaturalBin)binList.get(i)).getLowerBound(), false)) ) {
                        // repair matters if the second move does not make things better
                        binList.set(i-1, lowerAveDevData);
                        binList.set(i, upperAveDevData);
                    }                 
            }
        } catch( Exception e ) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }

    private boolean balanceUpperBounds() {

        boolean success = true;
            
//        seek better values - includes deviation handling
//        only cares about values observed in each group (not the regional distance)
        try {
            
            // balance the upper bounds
            for (int i=binCount-2;i>=0;--i) {
                // Mirror of balanceLowerBounds, from the highest boundary downward, using upper
                // bounds and last occurrences.
                Attribute asav = seekAttribute(((NaturalBin)binList.get(i)).getUpperBound(), true);
                NaturalBin lowerAveDevData  = new NaturalBin((NaturalBin)binList.get(i));
                NaturalBin upperAveDevData  = new NaturalBin((NaturalBin)binList.get(i+1));
                
                boolean md = shiftBoundaryForward(i, asav);
            
                if ( md ) {
                    // if there was a move then resolve the upper bound...
                    if (!shiftBoundaryForward(i, seekAttribute(((NaturalBin)binList.get(i)).getUpperBound(), true)) ) {
                        // repair matters if the second move does not make things better
                        binList.set(i, lowerAveDevData);
                        binList.set(i+1, upperAveDevData);
                    }
                }                    
            }
        } catch( Exception e ) {
            success = false;
        }
        
        return success;
    }
    
    /** makes the first bin start no lower than the lowest value and the last bin reach the highest value */   
    private boolean clampToDataRange(List binList) {
        boolean success = true;
        try {
            double minimumVal = 0.0;
            double maximumVal = 0.0;
            // Make sure the lowest bin starts no lower than the lowest value
            minimumVal = firstAttribute().getDouble(); 
            // Only ever widens: the first lower bound is lowered to the smallest value, and the
            // last upper bound is raised to the largest value when it is at or below it.
            if (((NaturalBin)binList.get(0)).getLowerBound().getDouble() > minimumVal) {
                ((NaturalBin)binList.get(0)).setLowerBound(AttributeFactory.getAttribute(minimumVal, attributeType));
            }
            // Make sure the highest bin ends no lower than the highest value
            maximumVal = lastAttribute().getDouble();
            if (maximumVal >= ((NaturalBin)binList.get(binList.size()-1)).getUpperBound().getDouble()) {
                ((NaturalBin)binList.get(binList.size()-1)).setUpperBound(AttributeFactory.getAttribute(maximumVal, attributeType));
            }
        } catch(Exception e) {
            success = false;
        }
        return success;
    }  
    
    /** recounts the records of each bin */
    private boolean recountBins(List binList) {
        boolean success = true;
        try {
            double lowerValue = 0.0;
            double upperValue = 0.0;
            double currentValue = 0.0;

            // first setAll numRecs to zero
            for (int i=0;i<binList.size();++i) {
                // Only the counts are rebuilt; sums and sums of squares stay as the balancing
                // steps left them.
                if (((NaturalBin)binList.get(i)).getNumRecs() > 0.0) {
                    ((NaturalBin)binList.get(i)).setNumRecs(0.0);
                }
            }
             
            Attribute a = firstAttribute();    
            while (a!=null){
                for (int i=0;i<binList.size();++i) {
                    lowerValue = ((NaturalBin)binList.get(i)).getLowerBound().getDouble();
                    upperValue = ((NaturalBin)binList.get(i)).getUpperBound().getDouble();
                    currentValue = a.getDouble();
                    // Half-open test: a value lands in the first bin with lower <= value < upper,
                    // and a value outside every bin is not counted.
                    if ((currentValue>=lowerValue)&&(currentValue<upperValue))
                    {
                        ((NaturalBin)binList.get(i)).addToNumRecs(1.0);
                        break;
                    }
                }
                a = nextAttribute();
            }
        } catch(Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
    
}
