package com.bradarel.model;

import java.util.ArrayList;

/**
 * The process templates, as a tree of categories rooted at data.
 */
public class ProcessTemplateBiz {
    public int result;
    public String resultDesc;
    public ProcessCategory data;

    public static class ProcessCategory {
        public long categoryId;
        public long categoryPid;
        public String categoryName;
        public ArrayList<ProcessCategory> childCategoryList;
        public ArrayList<ProcessTemplate> templateList;

        public long getCategoryId() {
            return categoryId;
        }

        public long getCategoryPid() {
            return categoryPid;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public ArrayList<ProcessCategory> getChildCategoryList() {
            return childCategoryList;
        }

        public ArrayList<ProcessTemplate> getTemplateList() {
            return templateList;
        }
    }

    public static class ProcessTemplate {
        public long templateId;
        public long categoryId;
        public String templateName;
        public int templateNodeNum;

        public long getTemplateId() {
            return templateId;
        }

        public long getCategoryId() {
            return categoryId;
        }

        public String getTemplateName() {
            return templateName;
        }

        public int getTemplateNodeNum() {
            return templateNodeNum;
        }
    }

    public int getResult() {
        return result;
    }

    public ProcessCategory getData() {
        return data;
    }
}
