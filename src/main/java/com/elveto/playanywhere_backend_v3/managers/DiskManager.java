package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;

public class DiskManager extends BaseManager {
	/**
	 * volatile is what the double-checked locking in getInstance relies on, so other threads see
	 * the assigned instance.
	 */
	private static volatile DiskManager mInstance;
	private static String mImageFolderPath;
	private static String mCampaignsFolderPath;
	private static String mTracksFolderPath;
	private static String mTracksExternalFolderPath;
	private static String mTracksUnencryptedFolderPath;
	private static String mURLImageFolderPath;
	private static String mURLVideoFolderPath;

	private static final String SD_CARD = "sdCard";
	private static final String EXTERNAL_SD_CARD = "externalSdCard";
	private static final long LONG_ERROR = -1;
	public static final int MEGABYTE_SIZE = 1048576;

	public static final boolean D = false;

	/**
	 * Suffix match on any file name, e.g. ".mp3" accepts both "42.mp3" and "142.mp3".
	 */
	private class FileExtensionFilter implements FilenameFilter {
		String[] mExt;
		public FileExtensionFilter(String[] ext){
			mExt = ext;
		}
		@Override
		public boolean accept(File dir, String name) {
			for(String extension : mExt){
				if(name.endsWith(extension)){
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Exact match on name plus one extension, e.g. name "42" with ".mp3" accepts "42.mp3" but not
	 * "142.mp3".
	 */
	private class FileNameExtendedFilter implements FilenameFilter {
		String[] mExt;
		String mName;
		public FileNameExtendedFilter(String name,String[] ext){
			mName = name;
			mExt = ext;
		}
		@Override
		public boolean accept(File dir, String filename) {
			for(String extension : mExt){
				if(filename.equals(mName+extension)){
					return true;
				}
			}
			return false;
		}
	};

	private static final String TAG = "DiskManager";
	private static final int COMPRESSION_QAULITY = 90;

	/**
	 * Lazily builds the single instance and creates every cache folder on the first call.
	 * Configuration.GLOBALCONTEXT must be set before this runs.
	 */
	public static DiskManager getInstance(){
		if(mInstance == null){
			synchronized (DiskManager.class) {
				if(mInstance == null){
					DiskManager instance = new DiskManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}

	
	private DiskManager(){

	}

	private void initialize(){
		Log.i(TAG, "initialize");
		// A null context makes the first getInstance call throw IllegalStateException.
		Context context = Configuration.GLOBALCONTEXT;
		// check for the existence of context
		if(context == null){
			throw new IllegalStateException();
		}
		//create images folder

		File imageFolder = new File(context.getApplicationContext().getCacheDir() + "/" + Configuration.IMAGES_FOLDER_NAME);
		if(!imageFolder.exists()){
			imageFolder.mkdir();
		}

		//create tracks folder
		File trackFolder = new File(context.getApplicationContext().getCacheDir() + "/" + Configuration.TRACKS_FOLDER_NAME);
		if(!trackFolder.exists()){
			trackFolder.mkdir();
		}

		//tracks folder in the external cache
		File externalTrackFolder = new File(context.getApplicationContext().getExternalCacheDir() + "/" + Configuration.TRACKS_FOLDER_NAME);
		if(!externalTrackFolder.exists()){
			externalTrackFolder.mkdir();
		}
		
		//public music folder for unencrypted tracks
		File unencryptedTracks = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) 
				+ "/" + Configuration.getPublicTracksFolderName());
		if(!unencryptedTracks.exists()){
			// mkdirs, because the public music folder and its parents may not exist yet. The
			// cache-based folders use mkdir since their parent cache dir already exists.
			unencryptedTracks.mkdirs();
		}
		//create campaign folder
		File campaignFolder = new File(imageFolder + "/"+Configuration.CAMPAIGNS_FOLDER_NAME);
		if(!campaignFolder.exists()){
			campaignFolder.mkdir();
		}
		
		//URL VIDEOS
		File urlVideoFolder = new File(context.getApplicationContext().getCacheDir() + "/" + Configuration.VIDEO_URL_FOLDER_NAME);
		if(!urlVideoFolder.exists()){
			urlVideoFolder.mkdir();
		}
		
		//URL images
		File urlImageFolder = new File(context.getApplicationContext().getCacheDir() + "/" + Configuration.IMAGES_URL_FOLDER_NAME);
		if(!urlImageFolder.exists()){
			urlImageFolder.mkdir();
		}
		
		// Every other method reads these static paths. doesFileExist, getFile and cleanCacheFolder
		// treat a null path as "nothing there".
		mImageFolderPath = imageFolder.getAbsolutePath();
		mTracksFolderPath = trackFolder.getAbsolutePath();
		mTracksExternalFolderPath = externalTrackFolder.getAbsolutePath();
		mTracksUnencryptedFolderPath = unencryptedTracks.getAbsolutePath();
		mCampaignsFolderPath = campaignFolder.getAbsolutePath();
		mURLImageFolderPath  = urlImageFolder.getAbsolutePath();
		mURLVideoFolderPath = urlVideoFolder.getAbsolutePath();
		
		File savedImagesFolder = new File(mImageFolderPath+ "/" + Configuration.SAVED_IMAGES_FOLDER_NAME);
		if(!savedImagesFolder.exists()){
			savedImagesFolder.mkdir();
		}
		
		File imageCacheFolder = new File(mImageFolderPath + "/" + Configuration.DISK_CACHE_IMAGES_FOLDER_NAME);
		if(!imageCacheFolder.exists()){
			imageCacheFolder.mkdir();
		}
	}

	private boolean doesFileExist(String folderPath, String trackName, String[] exts){
		if(folderPath == null || trackName == null){
			return false;
		}
        final File dir = new File(folderPath);
		// list returns null when the folder is missing or unreadable, and that counts as not
		// found.
		final String[] list = dir.list(new FileNameExtendedFilter(trackName,exts));
		if(list != null && list.length > 0){
			return true;
		}
		return false;
	}
	
	public boolean checkIfFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Returns the first match only. listFiles gives no ordering, so if a track exists under two
	 * extensions, either one may come back.
	 */
	private File getFile(String folderPath, String trackName, String[] exts){
		if(folderPath == null || trackName == null){
			return null;
		}
		final File dir = new File(folderPath);
		final File[] list = dir.listFiles(new FileNameExtendedFilter(trackName,exts));
		if(list != null && list.length > 0){
			return list[0];
		}
		return null;
	}

	/**
	 * 
	 * @param trackId id of the track we are checking for existence
	 * @return true if the track is in the internal, external or public tracks folder
	 */
	public boolean isTrackFileExist(long trackId) {

		String trackName = String.valueOf(trackId);
		return doesFileExist(mTracksFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES) ||
				doesFileExist(mTracksExternalFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES) ||
				doesFileExist(mTracksUnencryptedFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES);
	}

	public boolean deleteTrack(long trackId){
		// Negative ids are rejected. Only the copy getTrackPath finds first is deleted, so copies
		// in later folders remain.
		if(trackId<0){
			return false;
		}
		String trackPath = getTrackPath(trackId);
		if(trackPath == null){
			return false;
		}
		return new File(trackPath).delete();
	}

	/**
	 * The getters below recreate their folder if it was removed since initialize, then return the
	 * stored path.
	 */
	public String getExternalCacheTrackPath(){
		File externalTracksFolder = new File(mTracksExternalFolderPath);
		if(!externalTracksFolder.exists()){
			externalTracksFolder.mkdirs();
		}
		return mTracksExternalFolderPath;
	}
	
	public String getExternalPublicTrackPath(){
		File externalTracksFolder = new File(mTracksUnencryptedFolderPath);
		if(!externalTracksFolder.exists()){
			externalTracksFolder.mkdirs();
		}
		return mTracksUnencryptedFolderPath;
	}

	public String getInternalCacheTrackPath(){
		File externalTracksFolder = new File(mTracksFolderPath);
		if(!externalTracksFolder.exists()){
			externalTracksFolder.mkdirs();
		}
		return mTracksFolderPath;
	}

	/**
	 * Search order is internal cache, external cache, public music folder, and the first folder
	 * holding a match wins.
	 */
	public String getTrackPath(long trackId){
		String trackName = String.valueOf(trackId);
		File track = getFile(mTracksFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES);
		if(track != null){
			return track.getAbsolutePath();
		}
		track = getFile(mTracksExternalFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES);
		if(track != null){
			return track.getAbsolutePath();
		}
		track = getFile(mTracksUnencryptedFolderPath, trackName, Configuration.SUPPORTED_MEDIA_TYPES);
		if(track != null){
			return track.getAbsolutePath();
		}
		return null;
	}

	public void deleteExternalTracksFolder(){
		File cacheDir = new File(mContext.getExternalCacheDir(), Configuration.TRACKS_FOLDER_NAME);
		if(cacheDir.exists()){
			// listFiles returns null on an I/O error, which is handled like an empty folder.
			File[] files = cacheDir.listFiles();
			if(files == null || files.length == 0){
				cacheDir.delete();
			}else{
				for(File file : files){
					file.delete();
				}
			}
			mContext.getExternalCacheDir().delete();
		}
	}

	public void cleanCacheFolders(){
		cleanCacheFolder(mTracksFolderPath);
		cleanCacheFolder(mTracksExternalFolderPath);
		cleanCacheFolder(mTracksUnencryptedFolderPath);
	}

	private void cleanCacheFolder(String folderPath){
		if(folderPath == null){
			return;
		}
		File cacheDir = new File(folderPath);
		// Only files ending in a supported media extension are deleted. Other files and subfolders
		// stay, and failed deletes are ignored.
		File[] supportedTracks = cacheDir.listFiles(new FileExtensionFilter(Configuration.SUPPORTED_MEDIA_TYPES));
		if(supportedTracks == null || supportedTracks.length == 0){
			return;
		}
		for(File file : supportedTracks){
			file.delete();
		}
	}

	public void createExternalTracksFolder(){
		File externalTrackFolder = new File(mContext.getExternalCacheDir() + "/" + Configuration.TRACKS_FOLDER_NAME);
		if(!externalTrackFolder.exists()){
			externalTrackFolder.mkdir();
		}
	}


	/**
	 * 
	 * @return true if the current free memory in the internal storage is less or equal to the upper limit
	 * set in the configuration files
	 */
	public Boolean isInternalMemoryOverLimit(){
		//in MB
		long limit = Configuration.INTERNAL_MEMORY_UPPER_LIMIT;
		// Both sides are in MB, and being exactly at the limit counts as over.
		if(freeInternalMemory() <= limit){;
		return true;
		}
		return false;
	}

	/**
	 * 
	 * @return true if the current free memory in the external storage is less or equal to the upper limit
	 * set in the configuration files
	 */
	public Boolean isExternalMemoryOverLimit(){
		//in MB
		long limit = Configuration.EXTERNAL_MEMORY_UPPER_LIMIT;
		// freeExternalMemory returns -1 when storage is not writable. That is at or below any
		// non-negative limit, so this then returns true.
		if(freeExternalMemory() <= limit){;
		return true;
		}
		return false;
	}

	/**
	 * Get the total size of both internal and external storage.
	 * If the total size of internal and external memory is the same
	 * it assumes it's the same physical memory and only counts it once
	 * @return size of total memory if no sd card field or size of internal+external if sd card is filed
	 */
	@SuppressWarnings("deprecation")
	public long totalMemory(){
		// Equal totals are taken as one shared physical storage. E.g. 12000 and 12000 give 12000,
		// while 12000 and 30000 give 42000. Unwritable external storage reports 0, so the sum is
		// the internal total.
		return (totalInternalMemory() == totalExternalMemory())
				? totalInternalMemory()
						: totalInternalMemory() + totalExternalMemory();
	}

	/**
	 * Get the Total size of internal storage available for applications in MB dont use this for the size of the cache folder
	 * @return total size in MB
	 */
	@SuppressWarnings("deprecation")
	public long totalInternalMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long bblockCount = stat.getBlockSize();
		long blockCount = stat.getBlockCount();

		// Multiplies in long before dividing, so large volumes do not overflow. E.g. 4096 ×
		// 3,000,000 = 12,288,000,000 bytes / 1,048,576 = 11718 MB; integer division drops the .75.
		return bblockCount*blockCount/MEGABYTE_SIZE;
	}

	/**
	 * Get the available left space in the internal storage available for applications in MB
	 */
	@SuppressWarnings("deprecation")
	public long freeInternalMemory(){
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		// Available blocks are those usable by apps, excluding the filesystem's reserved blocks.
		// The long cast keeps the product out of int range.
		long availableBlocks = (long) stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();

		return availableBlocks * blockSize / MEGABYTE_SIZE;
	}

	/**
	 * Get the total size of the external storage in MB
	 * @return total size in MB if SD card is available or 0 if none
	 */
	@SuppressWarnings("deprecation")
	public long totalExternalMemory(){
		if(!isWritable()){
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = (long) stat.getBlockSize();
		long blockCount = stat.getBlockCount();
		return blockSize*blockCount/MEGABYTE_SIZE;
	}

	/**
	 * Get the available left space in the external storage available for applications in MB
	 */
	@SuppressWarnings("deprecation")
	public long freeExternalMemory(){
		if(!isWritable()){
			// Returns -1 rather than the 0 that totalExternalMemory uses. Callers comparing
			// against a limit see this as full.
			return LONG_ERROR;
		}
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(sdCardPath);
		long availableBlocks = (long) stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		return availableBlocks * blockSize / MEGABYTE_SIZE;
	}


	/**
	 * 
	 * @return true if an external storage aka sd card is mounted, also when it is read only, false otherwise
	 */
	public boolean isAvailable(){
		// Read-only mounts count as available here, unlike isWritable which accepts only
		// MEDIA_MOUNTED.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			return true;
		}else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			return true;
		}
		return false;
	}

	public String getSdCardPath(){
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * 
	 * @return true if the sd card is writable false otherwise
	 */
	public boolean isWritable(){
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			return true;
		}
		return false;
	}

	/**
	 * @return
	 * true if the addition of the requested space together with the cache storage
	 * exceeds one of the cache limits, false otherwise
	 */
	public boolean isOverCacheLimitOrPassedThreshold(long size){
		// A negative limit makes the overload read the persisted cache limit.
		return isOverCacheLimitOrPassedThreshold(size, -1);
	}

	public boolean isOverCacheLimitOrPassedThreshold(long size, int cacheLimit){
		boolean isPassedThreshold = false;
		// cachedSize is in MB, so size must be given in MB as well.
		double newCacheSize = cachedSize() + size;
		if(cacheLimit<0){
			cacheLimit = PersistentConfiguration.getInstance().getCacheLimit();
		}
		// cacheLimit is a percentage of totalMemory. E.g. 12000 MB at 10 gives a 1200 MB
		// threshold, and 1150 cached plus 60 requested = 1210, which passes it.
		if(newCacheSize > totalMemory() * 0.01 * cacheLimit){
			isPassedThreshold = true;
		}
		// Independent of size, being low on both internal and external free space also returns
		// true.
		boolean lowOnInternalLowOnExternal = isExternalMemoryOverLimit() && isInternalMemoryOverLimit();
		return isPassedThreshold || lowOnInternalLowOnExternal;
	}
	private static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>(10);
		List<String> mMounts = new ArrayList<String>(10);
		List<String> mm = new ArrayList<String>(10);
		mMounts.add("/mnt/sdcard");
		mm.add("/mnt/sdcard");
		try {
			File mountFile = new File("/proc/mounts");
			if(mountFile.exists()){
				Scanner scanner = new Scanner(mountFile);
				while(scanner.hasNext()){
					String line = scanner.nextLine();
					if(line.startsWith("/dev/block/vold/")){
						String[] lineElements = line.split(" ");
						String element = lineElements[1];

						//don't add the default mount path
						//it's already in the list.
						if (!element.equals("/mnt/sdcard"))
							mMounts.add(element);
					}
				}
				scanner.close();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File voldFile = new File("/system/etc/vold.fstab");
			if(voldFile.exists()){
				Scanner scanner = new Scanner(voldFile);
				while(scanner.hasNext()){
					String line = scanner.nextLine();
					if(line.startsWith("dev_mount")){
						String[] lineElements = line.split(" ");
						String element = lineElements[2];

						if(element.contains(":")){
							element = element.substring(0, element.indexOf(":"));
						}

						if (!element.equals("/mnt/sdcard")){
							mm.add(element);
						}
					}
				}
				scanner.close();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		// compare the two to see if we are missing some mount points.
		for (int i = 0; i < mMounts.size(); i++) {
			if(!mm.contains(mMounts.get(i))){
				mMounts.remove(i--);// Remove the element from the list
			}
		}

		// no longer needed
		mm.clear();

		//create list of valid paths and verify unique content
		ArrayList<String> verified = new ArrayList<String>(10);
		for (String mount : mMounts){
			File root = new File(mount);
			if (root.exists() && root.isDirectory() && root.canWrite()){
				File[] contents = root.listFiles();
				String s = "[";
				if (contents != null) {
					for (File f : contents){
						s = s + f.getName().hashCode() + ":" + f.length() + ", ";
					}
				}
				s = s + "]";
				// do we already have a directory with the same content
				if (!verified.contains(s)) {
					String name = SD_CARD + "_" + map.size();
					if (map.size() == 0) {
						name = SD_CARD;
					} else if (map.size() == 1) {
						name = EXTERNAL_SD_CARD;
					}
					verified.add(s);
					map.put(name, root);
				}
			}
		}
		mMounts.clear();

		if (map.isEmpty()) {
			map.put(SD_CARD, Environment.getExternalStorageDirectory());
		}

		return map;
	}

	/**
	 * get the directory size recursively, this is slow. only call in background threads if possible. The function will return number in bytes
	 * @param dir directory to check
	 * @return Long the size of the directory
	 */
	private long dirSize(File dir) {
		// if the folder does not exists give 0
		if (!dir.exists())
			return 0;
		// the size so far
		long result = 0;
		// all the folders in this hierarchy are added into this stack
		Stack<File> fileTree = new Stack<File>();
		// first we add this directory
		fileTree.clear();
		// Walks the tree with an explicit stack instead of recursion. Only file lengths are
		// summed, and directories themselves add nothing.
		fileTree.push(dir);
		// loop all files
		while(!fileTree.isEmpty()) {
			// remove the latest file from the stack
			File tmp_file = fileTree.pop(); 
			// get all the files in this folder
			File[] fileList = tmp_file.listFiles();
			// if this is empty do nothing to avoid a NPE
			if(fileList == null)
				continue;
			// loop through all the files and check to see if they are a folder or a file
			for(int i = 0; i < fileList.length; i++)
			{
				// if this is a folder
				if(fileList[i].isDirectory()) {
					// we add it to the stack 
					fileTree.push(fileList[i]);
				}
				else
					// just add the file length to the result size
					result += fileList[i].length();
			}
		}
		return result;
	}

	/**
	 * @return Long - Images folder's total size
	 */
	public long cachedImagesSize() {
		long size = 0;
		File dir = new File(mImageFolderPath);
		size = dirSize(dir);
		return size;
	}
	
	public long cachedCampaignSize(){
		long size = 0;
		File dir = new File(mCampaignsFolderPath);
		size = dirSize(dir);
		return size;
	}

	/**
	 * @return Long - internal tracks folder's total size
	 */
	public long cachedInternalTracksSize() {
		long size = 0;
		File dir = new File(mTracksFolderPath);
		size = dirSize(dir);
		return size;
	}

	/**
	 * @return Long - external tracks folder's total size
	 */
	public long cachedExternalTracksSize() {
		long size = 0;
		File dir = new File(mTracksExternalFolderPath);
		size = dirSize(dir);
		return size;
	}

	/**
	 * @return Long - external tracks that are saved as public
	 */
	public long cachedPublicTracksSize(){
		long size = 0;
		File dir = new File(mTracksUnencryptedFolderPath);
		size = dirSize(dir);
		return size;
	}
	/**
	 * will return the cache size in MB
	 * @return
	 */
	public long cachedSize(){
		long size = 0;
		// The campaign folder lies inside the images folder, so its size is already included here.
		size += cachedImagesSize();
		size += cachedInternalTracksSize();
		// External and public track folders are counted only when storage is mounted, read-only
		// included.
		if(isAvailable()){
			size += cachedExternalTracksSize();
			size += cachedPublicTracksSize();
		}
		//in MB
		return size/MEGABYTE_SIZE;
	}

	/**
	 * Null or empty input returns silently. An existing file with the same name is overwritten.
	 */
	public void insertImage(String filename, Bitmap image) throws FileNotFoundException,  IOException{
		if(image == null || filename == null || filename.length() == 0){
			return;
		}
		// creates the folder if it does not exist.
		File dir = new File(mImageFolderPath);
		if(!dir.exists()){
			dir.mkdir();
		}
		
		dir = new File(mImageFolderPath + "/" + Configuration.SAVED_IMAGES_FOLDER_NAME);
		if(!dir.exists()){
			dir.mkdir();
		}

		// create the file
		File f = new File(mImageFolderPath + "/" + Configuration.SAVED_IMAGES_FOLDER_NAME, filename);
		FileOutputStream fOut;
		try {
			//open output stream
			fOut = new FileOutputStream(f);
			//compress image to file
			image.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QAULITY, fOut);
			fOut.close();
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException();
		}
	}
	
	public boolean deleteImage(String filename){
		if(filename == null || filename.length() == 0){
			return false;
		}
		File f = new File(mImageFolderPath + "/" + Configuration.SAVED_IMAGES_FOLDER_NAME, filename);
		return f.delete();
	}
	
	public boolean isImageExist(String filename){
		if(filename == null || filename.length() == 0){
			return false;
		}
		File f = new File(mImageFolderPath + "/" + Configuration.SAVED_IMAGES_FOLDER_NAME, filename);
		return f.exists();
	}

	/**
	 * will give you the path of a saved image
	 * 
	 * @param trackId
	 *            name of the image without the compression type suffix
	 * @return image path, or null if it does not exist
	 */
	public String getImagePath(String trackId) {
		if(trackId == null || trackId.length() == 0){
			return null;
		}
		// Appends BITMAP_COMPRESSION_TYPE, while insertImage stores the name exactly as given.
		// Images saved without that suffix are not found here.
		File f = new File(mImageFolderPath + "/" + Configuration.SAVED_IMAGES_FOLDER_NAME, trackId+Configuration.BITMAP_COMPRESSION_TYPE);
		if (f.exists()) {
			return f.getAbsolutePath();
		} else {
			return null;
		}
	}
	
	public String getImageFolderPath(){
		File f = new File(mImageFolderPath);
		if(!f.exists()){
			f.mkdirs();
		}
		return mImageFolderPath;
	}
	
	public String getURLVideoPath(String filename){
		if(filename == null || filename.length() == 0){
			return null;
		}
		File f = new File(mURLVideoFolderPath, filename);
		if(f.exists()){
			return f.getAbsolutePath();
		}
		return null;
	}
	
	public String getURLVideoFolderPath(){
		File f = new File(mURLVideoFolderPath);
		if(!f.exists()){
			f.mkdirs();
		}
		return mURLVideoFolderPath;
	}
	
	public String getURLImagesPath(String filename){
		if(filename == null || filename.length() == 0){
			return null;
		}
		File f = new File(mURLImageFolderPath, filename);
		if(f.exists()){
			return f.getAbsolutePath();
		}
		return null;
	}
	
	public String getURLImagesFolderPath(){
		File f = new File(mURLImageFolderPath);
		if(!f.exists()){
			f.mkdirs();
		}
		return mURLImageFolderPath;
	}
	
	/**
	 * 1024 MB and above switch to whole GB by integer division, e.g. 1536 gives "1GB". Commas go
	 * every three digits from the right, e.g. 1,234,567 MB gives 1205 GB, shown as "1,205GB".
	 */
	public String formatSize(long sizeInMb) {
		String unit = "MB";
		if(sizeInMb >= 1024) {
			unit = "GB";
			sizeInMb = sizeInMb/1024;
		} 
		
		StringBuilder sb = new StringBuilder(Long.toString(sizeInMb));
		int len = sb.length();
		// Starting at len-3 and stopping before index 0 keeps a comma from leading the number,
		// e.g. "999MB" stays as is.
		for(int i = len-3; i > 0; i-=3) {
			sb.insert(i, ',');
		}

		return sb.append(unit).toString();
	}
}
