/* Makes the SAS Studio data folder and its preferences folder: &studioparentdir/&studiodirname/preferences. */
data _null_;
    rc = dcreate("&studiodirname", "&studioparentdir");
    rc = dcreate("preferences", "&studioparentdir/&studiodirname");
run;
