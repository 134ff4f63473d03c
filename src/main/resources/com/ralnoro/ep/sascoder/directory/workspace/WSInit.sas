/* Sets up a SAS coder workspace: results go to the destinations each submission opens. */
ods _all_ close;
options nodate nonumber;
