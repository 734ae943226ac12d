package app.common;

import java.io.File;

public class FileUtils {
	
	public static boolean isExistingDirectory(String dirPath)
	{
		// if given folder path is not a valid folder, notify the user and return.
		File folder = new File(dirPath);
		if(!folder.exists() || !folder.isDirectory())
		{
			Logger.log("FileUtils","No such folder or it's not a folder: "+dirPath);
			return false;
		}

		return true;
	}

    /**
     * Deletes the files in curr, its subfolders only when delAll is set, then curr itself. It
     * returns false at the first failure and keeps earlier deletions.
     */
    public static boolean deleteRecursive(File curr, boolean delAll){

        if(!curr.isDirectory()){
            return false;
        }

        // there may be something in the folder currently...
        File[] files = curr.listFiles();
        for(File f : files){
            // subfolders are only deleted when delAll is set
            if(f.isFile()){
                if(!f.delete()){
                    return false;
                }
            }else{
                if(delAll){
                    if(!deleteRecursive(f,delAll)){
                        return false;
                    }
                }
            }
        }

        // Without delAll, a remaining subfolder makes this fail, because a non-empty directory
        // cannot be deleted.
        if(!curr.delete()){
            return false;
        }

        return true;
    }
	
}
