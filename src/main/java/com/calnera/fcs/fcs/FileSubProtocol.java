package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FileSubProtocol extends Protocol{

    /**
     * Defaults apply when the property is unusable. Accepted forms are "P%", "F" or a pair "P%,F"
     * / "F,P%" in either order, where F is in megabytes. Examples: "95%" gives a 95% limit with no
     * fixed floor; "500" gives a floor of 500 MB and a 100% limit.
     */
    private static  long softboudary_percent = 90;
    private static long softboudary_fixed = 0;
    static{
        String softboudaryStr = FcsResources.getPrefixUsageSoftBoundary();
        Logger.log("Prefix",  "softboudaryStr property is " + softboudaryStr);
        // Default to 90% in case of bad property.
        try{
            // A null property makes split throw; the catch below then keeps the defaults.
            String[] thresholds = softboudaryStr.split(",");
            if(thresholds.length > 2){
                throw new IllegalArgumentException("More than two values");
            } else if (thresholds.length == 2){
                String o1 =  thresholds[0].trim();
                if(o1.endsWith("%")){
                    softboudary_percent = Integer.parseInt(o1.substring(0,o1.length()-1));
                    String o2 =  thresholds[1].trim();
                    if(o2.endsWith("%")){
                        throw new IllegalArgumentException("Two percentages, expect only one");
                    }
                    softboudary_fixed =  Long.parseLong(o2);
                } else{
                    softboudary_fixed = Long.parseLong(o1);
                    String o2 =  thresholds[1].trim();
                    if(o2.endsWith("%")){
                        softboudary_percent = Integer.parseInt(o2.substring(0,o2.length()-1));    
                    }
                    else{
                        throw new IllegalArgumentException("Two absolute values, expect only one");
                    }
                }
            }else if (thresholds.length == 1){
                String o1 =  thresholds[0].trim();
                if(o1.endsWith("%")){
                    softboudary_percent = Integer.parseInt(o1.substring(0,o1.length()-1));
                    
                }else{
                    softboudary_fixed = Long.parseLong(o1);
                    // A lone absolute value turns the percentage test off. At 100 the check only
                    // needs a free ratio above 0.
                    softboudary_percent = 100;
                }
                
            }
        } catch (Exception e){
            // Any value parsed before the failure stays in effect. For example, "80%,abc" leaves
            // 80% with a fixed floor of 0.
            String errorMsg = "Invalid thresholds " + softboudaryStr + " Error: " + e.toString() + ", using percent threshold: "+ softboudary_percent+", fixed threshold: " + softboudary_fixed;
            Logger.log("Prefix", errorMsg, 3);    
        }
        
        // Convert to bytes.
        softboudary_fixed *= 1024L*1024L;
    }
         
    
    /**
     * Holds one weighted lookup table per location directory. The table is rebuilt at most once
     * per refresh interval, so the disks are not queried on every call.
     */
    private static class PrefixUsageCache {
        private String locationpath;
        private List<String> prefixList;
        private volatile long lastUpdate;
        private Random generator;
        private volatile TreeMap<Integer, String> results;
        public PrefixUsageCache(String dir,List<String> prefixList) throws IOException
        { 
            this.locationpath = dir;
            this.prefixList = prefixList;
            this.lastUpdate = 0;
            this.generator = new Random();
        }
        
        public String getPrefix(FcsContext ctx,List<String> prefixList) throws IOException {
            // A different prefix list resets lastUpdate to 0, which forces a rebuild below.
            if(!prefixList.equals(this.prefixList)){
                // This cannot really happen, since the locationpath defines the prefixes. But lets be safe. 
                this.prefixList = prefixList;
                this.lastUpdate = 0;
            }
            if(System.currentTimeMillis()-lastUpdate > FcsResources.getPrefixUsageCacheRefresh()){
                // if the update interval is zero, it will always have to update the usage of the partitions.
                update(ctx);
            }
            // Folds the draw into 0..Integer.MAX_VALUE. MIN_VALUE cannot be negated without
            // overflow, so it maps to MAX_VALUE.
            int a = generator.nextInt();
            if(a == Integer.MIN_VALUE){
                a = Integer.MAX_VALUE;
            }else if (a < 0)
            {
                a = -a;
            }
            // keys in results are 0 to Integer.MAX_VALUE
            Logger.log("Prefix", ctx, "Rng " + a + " {}",results);
            // Every successful update puts key 0 in the table, so floorEntry finds an entry for
            // any non-negative draw.
            return results.floorEntry(a).getValue();
        }
        /**
         * The caller checks the interval without the lock. The check here is repeated so that
         * waiting threads do not rebuild again.
         */
        private synchronized void update(FcsContext ctx ) throws IOException{
            // Another thread may have updated the data while this one was waiting for the lock.
            if(System.currentTimeMillis()-lastUpdate < FcsResources.getPrefixUsageCacheRefresh()){
                return;
            }
            // The new table is built in a local map and swapped in at the end. Readers keep using
            // the previous table until then.
            TreeMap<Integer, String> results = new TreeMap<Integer, String>();;
            Logger.log("Prefix", ctx, "Prefix Usage update");
            Map<String,Long>allPrefixes = new HashMap<String, Long>();
            Map<String,Long>availablePrefixes  = new HashMap<String, Long>();
            long totalUsableSpace = 0;
            long totalAvailableSpace = 0;
            for(String prefix : this.prefixList){
                Path ppath = Paths.get(locationpath,prefix);
                // With doNotCreatePrefixDir set, a missing prefix directory is left out of the
                // draw instead of being created.
                if(!Files.exists(ppath)){
                    if(FcsResources.doNotCreatePrefixDir()){
                        continue;           
                    }
                    Files.createDirectories(ppath);
                }
                FileStore fs=Files.getFileStore(ppath);
                long  usableSpace =fs.getUsableSpace();
                // The disk is 'warning' when the disk usage is above the threshold softboudary
                // Example :
                // #define % to  be used.
                // softboudary = 98
                // If the disk usage is more than 98% then disk usage ratio  will be less than 2%
                double diskUsageRatio =usableSpace*100./fs.getTotalSpace();
                Logger.log("Prefix", ctx, "Prefix " + prefix +  " usablespace:" + usableSpace + " diskusageratio:" + (100-diskUsageRatio));
                // Both conditions must hold. A partition must have more than the fixed floor in
                // bytes and be less full than the percentage limit.
                if(usableSpace > softboudary_fixed && (diskUsageRatio > (100-softboudary_percent))){
                        // The partition has more than softboudary_fixed bytes available and the % of used space is less than softboudary_percent. 
                        availablePrefixes.put(prefix, usableSpace);    
                        totalAvailableSpace +=usableSpace;
                }
                totalUsableSpace += usableSpace;
                allPrefixes.put(prefix, usableSpace);
            }
            // When no partition qualifies, every partition that was found is used, weighted by its
            // free space.
            if(availablePrefixes.size() == 0){
                // No partition passes the thresholds.
                // We relax the constraints and allocate based on remaining free space. 
                availablePrefixes = allPrefixes;
                totalAvailableSpace = totalUsableSpace;
            }
            Logger.log("Prefix", ctx, "Prefix Available After filter " + availablePrefixes.toString());
            // Reached when every partition has 0 usable bytes, or when all of them were skipped as
            // missing. In the skipped case there is no prefix to return.
            if(totalAvailableSpace == 0){
                if(FcsResources.doNotCreatePrefixDir()){
                    throw new IOException("No valid prefix, symlink not created?");
                }
                // Means that all partitions are full.
                // Just return the first prefix
                results.put(0,this.prefixList.get(0));
            }else{
                // Add the values in the tree structure, weighting them with their usable space.
                int idx = 0;
                // Keys are cumulative start points that partition 0..MAX_VALUE in proportion to
                // free space. For example, 30 GB and 10 GB give keys 0 and about 1610612735, a 3:1
                // split. HashMap order decides which prefix gets which slice; the sizes of the
                // slices do not depend on it.
                for(Map.Entry<String,Long> e : availablePrefixes.entrySet()){
                    results.put(idx, e.getKey());
                    // The compound assignment truncates the double to int. Because the weights sum
                    // to MAX_VALUE, the running key stays in range.
                    idx += e.getValue().doubleValue() * Integer.MAX_VALUE / totalAvailableSpace;
                }
            }
            this.results =  results;
            lastUpdate = System.currentTimeMillis();
        }
    }
    /**
     * One cache per location directory, shared by all instances.
     */
    static Map<String, PrefixUsageCache> cache = new ConcurrentHashMap<String, PrefixUsageCache>();
    
   /**
    * Selects one prefix out of a list , drawing it at random, giving a weight equivalent to the usable space
    * on the partition. 
    * @param prefixList
    * The list of prefixes, like ["AA","AB","AC"...]
    * The prefix list is assumed to match the symlinks under the mount point, and every one of the symlink resides
    * on a mount corresponding to a physical disk.
    * Partitions above the percentage threshold, or with less free space than the fixed threshold, are ignored.
    * If all partitions fall above the threshold, all of them are candidates to be selected.
    * @return
    * One of the prefixes drawn at random. 
    * @throws IOException
    */
    
    @Override
    protected String selectPrefix(List<String> prefixList) throws IOException {
        // An empty list gives "". A single prefix is returned directly, without any disk lookup.
        if( prefixList.isEmpty()){
            return "";
        } 
            if(prefixList.size() == 1){
                return prefixList.get(0);
            }
            long  start =  System.nanoTime();
            PrefixUsageCache pfu  = cache.get(_dir);
            // Double-checked creation under the map lock, so at most one cache exists per
            // directory.
            if(pfu == null){
                synchronized (cache) {
                    pfu = cache.get(_dir);
                    if(pfu == null){
                        pfu = new PrefixUsageCache(_dir,prefixList);
                        cache.put(_dir,pfu);
                    }
                }
            }
            String prefix = pfu.getPrefix(_ctx,prefixList);
            Logger.log("Prefix", _ctx,  "Select prefix : " + (System.nanoTime()-start) + "ns " + prefix);
            return prefix;
        }

     
    
    protected FileSubProtocol(FcsContext ctx, Location loc) {
        super(ctx,loc);
    }

    protected abstract void setLastModified(String filename, long ts) throws FcsException;
    /**
     * Returns a new empty file's name relative to _dir. createNewFile is atomic and fails if the
     * name exists, so a returned name is never shared. The loop gives up after 101 failed
     * attempts.
     */
    protected String generateHashNameAndCreateFile(String parentDir) throws FcsException {
        String filename = "";
        try {
            int ntries = 0;
            while (true) {
                filename = generateRandomHashName(parentDir);
                File f = new File(_dir, filename);
                // Hash names can contain subdirectories. createNewFile fails if the parent is
                // missing, so the parents are created first.
                Files.createDirectories(f.getParentFile().toPath());
                if (f.createNewFile())
                    break;
                if (ntries++ >= 100) {
                    throw new FcsException("Unable to create a new file");
                }
            }
        } catch (Exception e) {
            // Every failure, including the retry limit above, is rethrown with the last tried
            // name.
            throw new FcsException("For " + filename + " " + removeRootPathFromException(e), e);

        }
        return filename;
    }
}
