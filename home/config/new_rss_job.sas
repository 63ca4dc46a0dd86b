/* New RSS job. */
/* The adapter defines the job parameters and the translated texts */
/* as macro variables before this code runs, then runs it.         */

data _null_;
  put 'NOTE: RSS job started.';
run;

/* Add the code of the RSS job here. */
