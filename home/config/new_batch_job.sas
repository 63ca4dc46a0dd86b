/* New batch job. */
/* The adapter defines the job parameters and the translated texts */
/* as macro variables before this code runs, then runs it.         */

data _null_;
  put 'NOTE: Batch job started.';
run;

/* Add the code of the batch job here. */
