%put NOTE: Hello from the SAS coder.;
%put WARNING: This is only an example.;

data work.class;
run;

data _null_;
    file _htmlout;
    put '<h1>Hello from the SAS coder</h1>';
run;

filename out temp;
data _null_;
    file out;
    put 'name,age';
    put 'Alfred,14';
run;
%let _DATAOUT_NAME=out;
